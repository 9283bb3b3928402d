/*
 * Defines the client half of LSP as suspending handlers and bridges them to LSP4J, which calls
 * LanguageClient methods and expects futures back. Adapter runs requests as coroutines of its
 * scope whose results complete the returned futures, and launches notifications without waiting.
 * The few non-suspending members are called directly on the thread that delivers the message. A
 * failing request handler completes its future exceptionally.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CompletableFuture

/** The client side of LSP with suspending handlers; [Adapter] joins it to LSP4J's [LanguageClient]. */
interface SuspendLanguageClient {
    /**
     * Handles client/registerCapability; the adapter answers the server once this returns.
     */
    suspend fun registerCapabilities(params: RegistrationParams)
    suspend fun unregisterCapabilities(params: UnregistrationParams)
    /**
     * Its response tells the server whether the edit was applied.
     */
    suspend fun applyWorkspaceEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse
    /**
     * Not suspending: the adapter calls it straight away on the delivering thread.
     */
    fun telemetryEvent(notification: Any)
    suspend fun publishDiagnostics(params: PublishDiagnosticsParams)
    suspend fun showMessage(params: MessageParams)
    suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem?
    suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult
    suspend fun logMessage(params: MessageParams)
    suspend fun getWorkspaceFolders(): List<WorkspaceFolder>
    /**
     * Returns one entry per requested item, in the same order, as the protocol requires.
     */
    suspend fun getConfiguration(params: ConfigurationParams): List<Any>
    suspend fun createWorkDoneProgress(params: WorkDoneProgressCreateParams)
    /**
     * Not suspending, so progress reports are handled in the order they arrive rather than as
     * separate coroutines.
     */
    fun notifyProgress(params: ProgressParams)
    fun logTrace(params: LogTraceParams)
    suspend fun refreshSemanticTokens()
    suspend fun refreshCodeLenses()
    suspend fun refreshInlayHints()
    suspend fun refreshInlayValues()
    /**
     * Each refresh answers with no value once it is handled.
     */
    suspend fun refreshWorkspaceDiagnostics()

    /** Runs each message of LSP4J's [LanguageClient] as a coroutine of [scope] on [client]. */
    class Adapter(private val client: SuspendLanguageClient, private val scope: CoroutineScope) : LanguageClient {
        // The future completes with the block's result or its exception, and the coroutine and the
        // future cancel each other.
        private fun <R> request(block: suspend () -> R): CompletableFuture<R> = scope.future { block() }

        // Used for requests whose protocol result is void: it runs the block and completes with
        // null.
        private fun done(block: suspend () -> Unit): CompletableFuture<Void?> = request { block(); null }

        private fun notification(block: suspend () -> Unit) {
            // Fire and forget: nothing answers a notification, so a failure goes to the scope's
            // exception handling and not to the server.
            scope.launch { block() }
        }

        // Names differ between LSP4J and this interface, such as registerCapability to
        // registerCapabilities and refreshInlineValues to refreshInlayValues; each override maps
        // exactly one method to one handler.
        override fun registerCapability(params: RegistrationParams) = done { client.registerCapabilities(params) }
        override fun unregisterCapability(params: UnregistrationParams) = done { client.unregisterCapabilities(params) }
        override fun applyEdit(params: ApplyWorkspaceEditParams) = request { client.applyWorkspaceEdit(params) }
        override fun telemetryEvent(obj: Any) = client.telemetryEvent(obj)
        override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) =
            notification { client.publishDiagnostics(diagnostics) }
        // publishDiagnostics, showMessage and logMessage are notifications, so the server is not
        // held up while they run.
        override fun showMessage(messageParams: MessageParams) = notification { client.showMessage(messageParams) }
        override fun showMessageRequest(requestParams: ShowMessageRequestParams) =
            request { client.showMessageRequest(requestParams) }
        override fun showDocument(params: ShowDocumentParams) = request { client.showDocument(params) }
        override fun logMessage(message: MessageParams) = notification { client.logMessage(message) }
        override fun workspaceFolders() = request { client.getWorkspaceFolders() }
        override fun configuration(configurationParams: ConfigurationParams) =
            request { client.getConfiguration(configurationParams) }
        override fun createProgress(params: WorkDoneProgressCreateParams) = done { client.createWorkDoneProgress(params) }
        override fun notifyProgress(params: ProgressParams) = client.notifyProgress(params)
        override fun logTrace(params: LogTraceParams) = client.logTrace(params)
        override fun refreshSemanticTokens() = done { client.refreshSemanticTokens() }
        override fun refreshCodeLenses() = done { client.refreshCodeLenses() }
        override fun refreshInlayHints() = done { client.refreshInlayHints() }
        override fun refreshInlineValues() = done { client.refreshInlayValues() }
        override fun refreshDiagnostics() = done { client.refreshWorkspaceDiagnostics() }
    }
}
