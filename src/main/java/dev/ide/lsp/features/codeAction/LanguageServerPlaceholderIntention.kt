/*
 * Offers the code actions of the language servers at the caret as one intention. It is available
 * when there is an editor and at least one server configuration supports code actions for the
 * file, and invoking it runs an IntentionInvocation under a modal progress. invokeSuspending asks
 * each supporting server for actions at the caret, passing that server's stored diagnostics that
 * touch the caret. It lets the user pick one title in a dialog, applies the chosen action's edit
 * in a write command and sends its command to the server that offered it.
 */
package dev.ide.lsp.features.codeAction

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiFile
import dev.ide.lsp.impl.ServerRecord
import dev.ide.lsp.impl.WriteCommandEditor
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * The intention that offers the code actions of the language servers at the caret; the chosen
 * action's edit is applied and its command executed.
 */
internal class LanguageServerPlaceholderIntention : IntentionAction {
    override fun getText(): String = LanguageServerMessageBundle.i18n("intention.text.code-actions")

    override fun getFamilyName(): String = getText()

    /**
     * The platform does not wrap invoke in a write action; the edit is applied later in its own
     * write command, after the server requests have returned.
     */
    override fun startInWriteAction(): Boolean = false

    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean {
        val virtualFile = file?.virtualFile ?: return false
        return editor != null && configurations(project, virtualFile).isNotEmpty()
    }

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        if (editor == null || file == null) return
        runWithModalProgressBlocking(project, getText()) {
            IntentionInvocation(this@LanguageServerPlaceholderIntention, project, file, editor).invoke()
        }
    }

    suspend fun invokeSuspending(project: Project, file: PsiFile, editor: Editor) {
        val uri = DocumentUri.of(file.virtualFile)
        // The caret offset is read once, but the position is computed per server, because each
        // server may use its own position encoding; a column after non-ASCII text differs between
        // UTF-8 and UTF-16.
        val offset = readAction { editor.caretModel.offset }
        val choices = mutableListOf<Pair<LanguageServerConfiguration<*>, Either<Command, CodeAction>>>()
        for (configuration in configurations(project, file.virtualFile)) {
            val position = readAction { configuration.positionEncoding.offsetToPosition(editor.document, offset) }
            // Only ServerRecord configurations keep pushed diagnostics, so any other configuration
            // gets an empty context. The filter keeps a diagnostic whose range contains the
            // position, both ends included: a range from 4:2 to 4:9 is kept for a caret at 4:9.
            val diagnostics = (configuration as? ServerRecord)?.diagnostics?.get(uri).orEmpty()
                .filter { it.range.start <= position && position <= it.range.end }
            val params = CodeActionParams(uri.asIdentifier(), Range(position, position), CodeActionContext(diagnostics))
            // Disabled code actions are dropped and plain commands are always kept. Each choice is
            // paired with its configuration, so the chosen action goes back to the server that
            // offered it.
            configuration.sendRequestAsync { CodeActionFetcher(params).fetch(this) }
                .filter { it.isLeft || it.right.disabled == null }
                .forEach { choices += configuration to it }
        }
        // The titles keep the order of the choices, so the index the dialog returns selects the
        // matching choice.
        val titles = choices.map { (_, action) -> if (action.isLeft) action.left.title else action.right.title }
        val chosen = withContext(Dispatchers.EDT) {
            // With no actions, an error hint is shown and -1 is returned. getOrNull turns -1, or
            // any other index out of range such as a closed dialog, into null, and the method
            // returns.
            if (titles.isEmpty()) {
                HintManager.getInstance().showErrorHint(editor, LanguageServerMessageBundle.i18n("hint.text.no-code-actions"))
                -1
            } else {
                Messages.showDialog(project, getText(), getFamilyName(), titles.toTypedArray(), 0, null)
            }
        }
        val (configuration, action) = choices.getOrNull(chosen) ?: return
        val command = if (action.isLeft) action.left else {
            // An action is resolved with the server only when it has no edit and does carry data;
            // otherwise it is used as received.
            val codeAction = action.right.takeIf { it.edit != null || it.data == null }
                ?: configuration.sendRequestAsync { textDocumentService.resolveCodeAction(action.right) }
            codeAction.edit?.let {
                // The edit is converted with the same server's position encoding and applied in a
                // write command named after the action's title.
                writeCommandAction(project, codeAction.title) { WriteCommandEditor.applyWorkspaceEdit(configuration.positionEncoding, it) }
            }
            codeAction.command
        }
        // The command comes either from a plain Command or from the action, and it is executed
        // only after the action's edit has been applied.
        if (command != null) {
            configuration.sendRequestAsync { workspaceService.executeCommand(ExecuteCommandParams(command.command, command.arguments)) }
        }
    }

    /**
     * Orders positions by line, then by character; the diagnostic filter above relies on it.
     */
    private operator fun Position.compareTo(other: Position): Int = compareValuesBy(this, other, { it.line }, { it.character })

    /**
     * Keeps the configurations whose server supports code actions for the file and whose client
     * announces the code-action feature.
     */
    private fun configurations(project: Project, file: VirtualFile) =
        LanguageServerManager.getInstance(project).findServerConfigurations {
            it.isSupported(file, ServerFeatures.TextDocument.codeAction, ClientFeatures.TextDocument.codeAction)
        }
}
