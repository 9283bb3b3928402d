/*
 * Defers starting one server: invoking it hands the handle, its own descriptor and the stored
 * index to the manager.
 */
package dev.ide.lsp.impl

internal class ServerStartLambda(
  private val manager: LanguageServerManagerImpl,
  private val server: ServerHandle,
  private val serverIndex: Int,
) {
  suspend operator fun invoke() {
    manager.startServer(server, server.descriptor, serverIndex = serverIndex)
  }
}
