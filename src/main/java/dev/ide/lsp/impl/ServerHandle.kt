package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import org.eclipse.lsp4j.services.LanguageServer

/** A server that the manager runs for a descriptor, across its start attempts. */
internal class ServerHandle(val descriptor: LanguageServerDescriptor<*>) {
    var attempts = 0

    @Volatile
    var running: LanguageServerHandle<LanguageServer>? = null

    @Volatile
    var record: ServerRecord? = null
}
