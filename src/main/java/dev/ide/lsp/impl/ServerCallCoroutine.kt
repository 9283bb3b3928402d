package dev.ide.lsp.impl

internal class ServerCallCoroutine(
    private val serverHandle: LanguageServerHandle<*>,
) {
    suspend fun run(): Any? {
        val suspendingServer = serverHandle.suspendingServer()
        return suspendingServer.awaitReady()
    }
}
