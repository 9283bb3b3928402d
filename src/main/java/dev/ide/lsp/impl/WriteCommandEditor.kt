package dev.ide.lsp.impl

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit

/** Applies workspace edits of servers to the documents of the files they name; runs inside a write command. */
internal object WriteCommandEditor {
    private val LOG = Logger.getInstance(WriteCommandEditor::class.java)

    fun applyWorkspaceEdit(encoding: PositionEncoding, edit: WorkspaceEdit) {
        ThreadingAssertions.assertWriteAccess()
        edit.documentChanges?.forEach { change ->
            if (change.isLeft) {
                applyTextEdits(encoding, change.left.textDocument.uri, change.left.edits)
            } else {
                LOG.warn("Resource operations are not supported: ${change.right}")
            }
        }
        if (edit.documentChanges == null) {
            edit.changes?.forEach { (uri, edits) -> applyTextEdits(encoding, uri, edits) }
        }
    }

    /** Applies [edits] to the document of [uri], all positions taken before the first change. */
    private fun applyTextEdits(encoding: PositionEncoding, uri: String, edits: List<TextEdit>) {
        val file = DocumentUri.of(uri).findFile() ?: throw IllegalArgumentException("No file for $uri")
        val document: Document = FileDocumentManager.getInstance().getDocument(file)
            ?: throw IllegalArgumentException("No document for $uri")
        edits.map { Triple(encoding.positionToOffset(document, it.range.start), encoding.positionToOffset(document, it.range.end), it.newText) }
            .sortedByDescending { it.first }
            .forEach { (start, end, text) -> document.replaceString(start, end, text) }
    }
}
