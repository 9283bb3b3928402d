/*
 * Reports a server's shutdown to listeners on the project message bus, identifying the server by
 * its handle's descriptor.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.LanguageServerManagerListener

/**
 * Class used to notify of server shutdown.
 */
internal class ServerTerminatedNotifier(
    private val manager: LanguageServerManagerImpl,
    private val serverHandle: LanguageServerHandle<*>,
) {
    fun run() {
        // Once the project is disposed, nothing is published, so a shutdown during project close
        // produces no event.
        if (!manager.project.isDisposed) {
            manager.project.messageBus.syncPublisher(LanguageServerManagerListener.TOPIC)
                .serverTerminated(serverHandle.descriptor())
        }
    }
}
