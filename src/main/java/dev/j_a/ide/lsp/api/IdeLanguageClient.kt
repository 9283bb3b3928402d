package dev.j_a.ide.lsp.api

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** The IDE's side of a server connection: documents it manages and client-started progress. */
interface IdeLanguageClient {
    val workDoneSequence: IntWorkDoneSequence

    fun isManaged(uri: DocumentUri): Boolean

    fun manage(file: VirtualFile): Boolean

    fun unmanage(uri: DocumentUri): Boolean

    /** Shows the work-done progress of a token that the client created. */
    fun handleProgressToken(token: Either<String, Int>)
}
