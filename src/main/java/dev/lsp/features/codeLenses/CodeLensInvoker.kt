/*
 * Asks every server whose configuration supports code lenses for the file for its lenses, and
 * turns each lens that resolves to a command into a clickable block inlay above the line where the
 * lens starts. collect walks the configurations, then their lenses, and goes through the collector
 * both to resolve a lens and to build its presentation. A left click calls execute, which sends
 * `workspace/executeCommand` under a modal progress titled with the command's title.
 */
package dev.lsp.features.codeLenses

import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.presentation.MouseButton
import com.intellij.openapi.editor.Editor
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.CodeLensParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.ExecuteCommandParams

/** Puts the code lenses of a file's servers into an inlay sink, above their lines; a click runs the lens's command. */
internal object CodeLensInvoker {
    suspend fun collect(file: PsiFile, collector: CodeLensHintsCollector, editor: Editor, sink: InlayHintsSink) {
        val virtualFile = file.virtualFile
        val configurations = LanguageServerManager.getInstance(file.project).findServerConfigurations {
            it.isSupported(virtualFile, ServerFeatures.TextDocument.codeLens, ClientFeatures.TextDocument.codeLens)
        }
        val params = CodeLensParams(DocumentUri.of(virtualFile).asIdentifier())
        for (configuration in configurations) {
            // A server whose answer is null adds no hints, and the loop moves on to the next
            // configuration.
            val lenses = configuration.sendRequestAsync(CodeLensListLambda(params)) ?: continue
            for (lens in lenses) {
                // A lens that still has no command after resolveLens has nothing to run or show,
                // so it is skipped.
                val command = collector.resolveLens(configuration, lens)?.command ?: continue
                val line = lens.range.start.line.coerceAtMost(editor.document.lineCount - 1)
                val presentation = collector.factory.onClick(collector.factory.smallText(command.title), MouseButton.Left) { _, _ ->
                    execute(configuration, command)
                }
                // The two true arguments are relatesToPrecedingText and showAbove, so the hint
                // sits above the line's start; 0 is its priority.
                sink.addBlockElement(editor.document.getLineStartOffset(line), true, true, 0, presentation)
            }
        }
    }

    /** Runs [command] on the server (`workspace/executeCommand`). */
    private fun execute(configuration: LanguageServerConfiguration<*>, command: Command) {
        // Blocks the caller with a modal progress until the request returns; nothing is done with
        // the command's answer.
        runWithModalProgressBlocking(configuration.project, command.title) {
            configuration.sendRequestAsync { workspaceService.executeCommand(ExecuteCommandParams(command.command, command.arguments)) }
        }
    }
}
