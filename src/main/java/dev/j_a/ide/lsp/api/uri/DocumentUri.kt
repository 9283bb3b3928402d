package dev.j_a.ide.lsp.api.uri

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.TextDocumentIdentifier
import java.net.URI
import java.nio.file.Path

/** The URI of a document, in one normal form so that the client's and the server's URIs compare equal. */
data class DocumentUri(val uri: String) {
    fun asIdentifier(): TextDocumentIdentifier = TextDocumentIdentifier(uri)

    /** The local file of a `file:` URI, if it exists. */
    fun findFile(): VirtualFile? =
        runCatching { LocalFileSystem.getInstance().findFileByNioFile(Path.of(URI(uri))) }.getOrNull()

    override fun toString(): String = uri

    companion object {
        fun of(file: VirtualFile): DocumentUri = DocumentUri(file.toNioPath().toUri().toString())

        fun of(uri: String): DocumentUri =
            DocumentUri(runCatching { Path.of(URI(uri)).toUri().toString() }.getOrDefault(uri))
    }
}
