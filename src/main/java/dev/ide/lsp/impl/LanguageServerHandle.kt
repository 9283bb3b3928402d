package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import org.eclipse.lsp4j.services.LanguageServer

/** A started server: its process, the client that answers it and its connection. */
internal class LanguageServerHandle<T : LanguageServer>(
    private val descriptor: LanguageServerDescriptor<*>,
    val process: Process,
    val client: LanguageClientImpl,
    val initializer: LanguageServerInitializer<T>,
) {
    fun descriptor(): LanguageServerDescriptor<*> = descriptor

    fun suspendingServer() = initializer.suspendingServer
}
