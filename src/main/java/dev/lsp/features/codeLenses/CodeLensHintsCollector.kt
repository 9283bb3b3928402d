package dev.lsp.features.codeLenses

import com.intellij.codeInsight.hints.FactoryInlayHintsCollector
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.api.LanguageServerConfiguration

import org.eclipse.lsp4j.CodeLens

/** Collects the code lenses of language servers as inlay hints of a file. */
internal class CodeLensHintsCollector(editor: Editor) :
    FactoryInlayHintsCollector(editor) {

    override fun collect(element: PsiElement, editor: Editor, sink: InlayHintsSink): Boolean {
        if (element !is PsiFile) return true
        ThreadingAssertions.assertReadAccess()
        runBlockingCancellable {
            CodeLensInvoker.collect(element, this@CodeLensHintsCollector, editor, sink)
        }
        return false
    }

    /**
     * Returns the lens itself if it already has a command, otherwise asks the server to resolve it.
     * Returns null if the resolved lens still has no command.
     */
    internal suspend fun resolveLens(
        configuration: LanguageServerConfiguration<*>,
        lens: CodeLens,
    ): CodeLens? {
        if (lens.hasCommand()) return lens
        return configuration
            .sendRequestAsync { textDocumentService.resolveCodeLens(lens) }
            ?.takeIf { it.hasCommand() }
    }

    private fun CodeLens.hasCommand(): Boolean = command?.command != null
}
