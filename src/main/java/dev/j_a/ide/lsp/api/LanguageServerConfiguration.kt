package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.services.LanguageServer

/** A running, initialized language server of a project. */
interface LanguageServerConfiguration<T : LanguageServer> {
    val id: String
    val project: Project
    val descriptor: LanguageServerDescriptor<*>
    val serverInfo: ServerInfo?
    val positionEncoding: PositionEncoding

    /** True when the server serves [file] and offers [serverFeature], and the client announced [clientFeature]. */
    fun isSupported(file: VirtualFile, serverFeature: ServerFeature, clientFeature: ClientFeature?): Boolean

    /** Runs [request] against the server once it is ready. */
    suspend fun <R> sendRequestAsync(request: suspend SuspendingLanguageServer<T>.() -> R): R
}
