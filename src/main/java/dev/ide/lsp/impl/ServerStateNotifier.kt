/*
 * Tells project message-bus listeners that a server record is up, choosing the started or the
 * restarted event from the attempt number.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.LanguageServerManagerListener

internal class ServerStateNotifier(
    private val attemptNumber: Int,
    private val manager: LanguageServerManagerImpl,
    private val serverRecord: ServerRecord,
) {

    fun run() {
// any attempt after the first one is reported as a restart
        manager.project.messageBus.syncPublisher(LanguageServerManagerListener.TOPIC)
            .run {
              // For example, attemptNumber 1 gives serverStarted and 3 gives serverRestarted; 0 or
              // negative values also fall to serverStarted.
              if (attemptNumber > 1) {
                serverRestarted(serverRecord)
              } else {
                serverStarted(serverRecord)
              }
            }
    }
}
