/*
 * Presents a running server as a LanguageServerConfiguration. Its identity comes from the
 * descriptor and its position encoding from the initialize result. Feature checks combine the
 * client's store of server capabilities with the shared client capabilities, and requests go
 * through the handle's suspending server. It also keeps the diagnostics last pushed for each
 * document, which the manager's listener fills.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.ConcurrentHashMap

/** The configuration of a running server; also keeps the diagnostics that it pushed last, per document. */
internal class ServerRecord(
    override val project: Project,
    private val handle: LanguageServerHandle<LanguageServer>,
    private val clientCapabilities: ClientCapabilities,
    result: InitializeResult,
) : LanguageServerConfiguration<LanguageServer> {
    override val descriptor: LanguageServerDescriptor<*> = handle.descriptor()
    override val id: String = descriptor.id
    override val serverInfo: ServerInfo? = result.serverInfo
    /**
     * The encoding is the one the server chose in its initialize result.
     */
    override val positionEncoding: PositionEncoding = PositionEncoding.of(result.capabilities.positionEncoding)
    val diagnostics = ConcurrentHashMap<DocumentUri, List<Diagnostic>>()

    override fun isSupported(file: VirtualFile, serverFeature: ServerFeature, clientFeature: ClientFeature?): Boolean {
        // A file the descriptor gives no language id is never supported; a null client feature
        // checks the server side only.
        val languageId = descriptor.languageId(file) ?: return false
        return handle.client.serverCapabilitiesStore.isSupported(file, languageId, serverFeature) &&
            (clientFeature == null || clientFeature in clientCapabilities)
    }

    override suspend fun <R> sendRequestAsync(request: suspend SuspendingLanguageServer<LanguageServer>.() -> R): R {
        // Every request first runs ServerCallCoroutine for the handle; the request then goes to
        // the suspending server, whose calls wait until initialized has been sent.
        ServerCallCoroutine(handle).run()
        return handle.suspendingServer().request()
    }
}
