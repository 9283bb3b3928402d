/*
 * Suspends until the handle's suspending server reports ready, returning what awaitReady yields.
 */
package dev.ide.lsp.impl

internal class ServerCallCoroutine(
    private val serverHandle: LanguageServerHandle<*>,
) {
    suspend fun run(): Any? {
        return serverHandle.suspendingServer().awaitReady()
    }
}
