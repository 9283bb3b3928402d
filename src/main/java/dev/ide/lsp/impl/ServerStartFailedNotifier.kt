/*
 * Reports a failed server start to listeners on the project's message bus when run is called. It
 * passes along the descriptor, the attempt count and the error.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

/** Class used to notify of failure of server start. */
internal class ServerStartFailedNotifier(
    private val manager: LanguageServerManagerImpl,
    private val serverDescriptor: LanguageServerDescriptor<*>,
    private val attemptCount: Int,
    private val error: Throwable,
) {
    fun run() {
        // syncPublisher calls each subscriber on the calling thread, so all listeners have run
        // before this method returns.
        manager.project.messageBus.syncPublisher(LanguageServerManagerListener.TOPIC)
            .serverStartFailed(serverDescriptor, attemptCount, error)
    }
}
