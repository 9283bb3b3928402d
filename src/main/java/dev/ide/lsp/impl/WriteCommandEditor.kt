/*
 * Carries out a server's workspace edit on the IDE side: text edits go to the documents of the
 * files they name, and create, rename and delete operations go to the local virtual file system.
 * applyWorkspaceEdit is the entry point and needs write access. It hands each text-document change
 * to applyTextEdits and each file operation to applyResourceOperation, in the order the server
 * lists them. Any file, folder or document that cannot be found raises IllegalArgumentException,
 * which ends the rest of the edit.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DeleteFile
import org.eclipse.lsp4j.RenameFile
import org.eclipse.lsp4j.ResourceOperation
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit
import java.net.URI
import java.nio.file.Path

/** Applies workspace edits of servers to the documents of the files they name, and their file operations; runs inside a write command. */
internal object WriteCommandEditor {
    fun applyWorkspaceEdit(encoding: PositionEncoding, edit: WorkspaceEdit) {
        // Throws unless the caller holds write access, which both the document replacements and
        // the virtual-file operations below need.
        ThreadingAssertions.assertWriteAccess()
        // The server's order is kept, so a CreateFile listed before the edits of the new file
        // makes that file exist by the time its edits run.
        edit.documentChanges?.forEach { change ->
            if (change.isLeft) {
                applyTextEdits(encoding, change.left.textDocument.uri, change.left.edits)
            } else {
                applyResourceOperation(change.right)
            }
        }
        // When documentChanges is present the plain changes map is ignored, so the same edits are
        // never applied twice.
        if (edit.documentChanges == null) {
            edit.changes?.forEach { (uri, edits) -> applyTextEdits(encoding, uri, edits) }
        }
    }

    /** Creates, renames or deletes the file that [operation] names, through the IDE's virtual files. */
    private fun applyResourceOperation(operation: ResourceOperation) {
        when (operation) {
            is CreateFile -> {
                val file = DocumentUri.of(operation.uri).findFile()
                when {
                    file == null -> folder(path(operation.uri).parent).createChildData(this, path(operation.uri).fileName.toString())
                    // With overwrite the existing file stays in place and only its document text
                    // is cleared; overwrite wins over ignoreIfExists.
                    operation.options?.overwrite == true -> document(file, operation.uri).let { it.replaceString(0, it.textLength, "") }
                    // If neither option is set, an existing file is an error; with ignoreIfExists
                    // alone nothing happens.
                    operation.options?.ignoreIfExists != true -> throw IllegalArgumentException("File exists: ${operation.uri}")
                }
            }
            is RenameFile -> {
                val file = DocumentUri.of(operation.oldUri).findFile() ?: throw IllegalArgumentException("No file for ${operation.oldUri}")
                val target = path(operation.newUri)
                val existing = LocalFileSystem.getInstance().findFileByNioFile(target)
                // Under overwrite, a file at the target is deleted first; under ignoreIfExists the
                // whole rename is skipped and the source stays where it was.
                when {
                    existing == null -> {}
                    operation.options?.overwrite == true -> existing.delete(this)
                    operation.options?.ignoreIfExists == true -> return
                    else -> throw IllegalArgumentException("File exists: ${operation.newUri}")
                }
                folder(target.parent).let { if (it != file.parent) file.move(this, it) }
                if (file.name != target.fileName.toString()) file.rename(this, target.fileName.toString())
            }
            is DeleteFile -> {
                val file = DocumentUri.of(operation.uri).findFile()
                when {
                    file == null -> if (operation.options?.ignoreIfNotExists != true) throw IllegalArgumentException("No file for ${operation.uri}")
                    // A folder with children is deleted only when recursive is set; a missing file
                    // is an error unless ignoreIfNotExists is set.
                    file.children.isNotEmpty() && operation.options?.recursive != true -> throw IllegalArgumentException("Folder not empty: ${operation.uri}")
                    else -> file.delete(this)
                }
            }
        }
    }

    /**
     * Only URIs that name a path of an installed file system convert; the others throw from URI or
     * Path.of.
     */
    private fun path(uri: String): Path = Path.of(URI(uri))

    private fun folder(path: Path): VirtualFile = LocalFileSystem.getInstance().findFileByNioFile(path) ?: throw IllegalArgumentException("No folder $path")

    private fun document(file: VirtualFile, uri: String): Document =
        FileDocumentManager.getInstance().getDocument(file) ?: throw IllegalArgumentException("No document for $uri")

    /** Applies [edits] to the document of [uri], all positions taken before the first change. */
    private fun applyTextEdits(encoding: PositionEncoding, uri: String, edits: List<TextEdit>) {
        val file = DocumentUri.of(uri).findFile() ?: throw IllegalArgumentException("No file for $uri")
        val document = document(file, uri)
        // Every position becomes an offset against the untouched document first, and then the
        // edits run from the highest start down, so no edit shifts the offsets of one still to
        // come: edits at 2..4 and 10..12 apply 10..12 first, which leaves 2..4 valid.
        edits.map { Triple(encoding.positionToOffset(document, it.range.start), encoding.positionToOffset(document, it.range.end), it.newText) }
            .sortedByDescending { it.first }
            .forEach { (start, end, text) -> document.replaceString(start, end, text) }
    }
}
