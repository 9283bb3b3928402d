/*
 * Captures a manager and server handles; invoking it suspends until the manager's shutdownServers
 * returns for that list.
 */
package dev.ide.lsp.impl

import org.eclipse.lsp4j.services.LanguageServer

internal class ServerShutdownLambda(
  private val manager: LanguageServerManagerImpl,
  private val servers: List<LanguageServerHandle<LanguageServer>>,
) {
  suspend operator fun invoke() { manager.shutdownServers(servers) }
}
