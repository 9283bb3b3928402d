/*
 * Carries out two window requests of a server. showDocument opens the file in an editor and
 * selects the requested range, using the position encoding of the sending server, and reports
 * success or failure. showMessage shows a message as a notification of the server-message group,
 * but only when the display type is Notification.
 */
package dev.ide.lsp.impl

import com.intellij.notification.NotificationType
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport.MessageDisplayType
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult

/** Opens the document of `window/showDocument` in an editor and selects its range; on the event thread. */
internal fun showDocument(params: ShowDocumentParams, client: LanguageClientImpl): ShowDocumentResult {
    // Fails when the URI matches no file or when the server asks for an external program; such
    // documents are not opened here.
    val file = DocumentUri.of(params.uri).findFile()?.takeIf { params.external != true } ?: return ShowDocumentResult(false)
    val editor = FileEditorManager.getInstance(client.project)
        .openTextEditor(OpenFileDescriptor(client.project, file), params.takeFocus != false)
        ?: return ShowDocumentResult(false)
    params.selection?.let { selection ->
        val encoding = LanguageServerManager.getInstance(client.project).serverConfigurations()
            .firstOrNull { it.descriptor === client.descriptor }?.positionEncoding ?: PositionEncoding.UTF16
        val range = encoding.rangeToTextRange(editor.document, selection)
        // Selects the range and then moves the caret to its start.
        editor.selectionModel.setSelection(range.startOffset, range.endOffset)
        editor.caretModel.moveToOffset(range.startOffset)
    }
    return ShowDocumentResult(true)
}

/** Shows a server's message as a notification of [owner] in the server-message group; on the event thread. */
internal fun showMessage(
    params: MessageParams,
    messageType: MessageDisplayType,
    customization: ClientWindowUserInterfaceSupport,
    owner: String,
) {
    // Any other display type shows nothing here.
    if (messageType != MessageDisplayType.Notification) return
    // Info, Log and any other type become an information notification.
    val type = when (params.type) {
        MessageType.Error -> NotificationType.ERROR
        MessageType.Warning -> NotificationType.WARNING
        else -> NotificationType.INFORMATION
    }
    customization.getMessageGroup(LanguageServerMessageGroupType.ServerMessage)
        .createNotification(owner, params.message, type)
        .notify(null)
}
