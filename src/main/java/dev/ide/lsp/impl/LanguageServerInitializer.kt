package dev.ide.lsp.impl

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.kotlin.services.adapters.SuspendLanguageClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.PartialResultParams
import org.eclipse.lsp4j.WorkDoneProgressParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * Speaks LSP with a server over its streams through LSP4J, [client] answering the server,
 * initializes it, and routes partial results to the requests that hold their tokens.
 */
internal class LanguageServerInitializer<T : LanguageServer>(
    serverInterface: Class<out T>,
    private val client: LanguageClientImpl,
    input: InputStream,
    output: OutputStream,
    val coroutineScope: CoroutineScope,
) {
    private val ready = CompletableDeferred<Unit>()
    private val launcher = Launcher.Builder<T>()
        .setLocalService(SuspendLanguageClient.Adapter(client, coroutineScope))
        .setRemoteInterface(serverInterface)
        .setInput(input)
        .setOutput(output)
        .create()

    val server: T = launcher.remoteProxy
    val suspendingServer = SuspendingLanguageServer(server, ready)
    val partialResultRequests = ConcurrentHashMap<Either<String, Int>, PartialResultSession>()

    init {
        launcher.startListening()
    }

    suspend fun initialize(params: InitializeParams): InitializeResult = server.initialize(params).await()

    /** Tells the server that the client is initialized; requests waiting for the server go on. */
    fun initialized() {
        server.initialized(InitializedParams())
        ready.complete(Unit)
    }

    /**
     * Sends a request with a new partial-result token (and a work-done token whose progress is shown):
     * each `$/progress` value for the partial-result token arrives in the channel, which closes when
     * the request ends or an empty value arrives.
     */
    fun requestWithPartialResults(
        params: PartialResultParams,
        request: suspend (PartialResultParams) -> Unit,
    ): ReceiveChannel<JsonElement> {
        val token = Either.forRight<String, Int>(client.workDoneSequence.next())
        params.partialResultToken = token
        if (params is WorkDoneProgressParams) {
            params.workDoneToken = Either.forRight<String, Int>(client.workDoneSequence.next()).also(client::handleProgressToken)
        }
        val channel = Channel<JsonElement>(Channel.UNLIMITED)
        partialResultRequests[token] = PartialResultSession(CoroutineScope(coroutineScope.coroutineContext + Dispatchers.Unconfined), channel)
        coroutineScope.launch {
            try {
                PartialResultLambda(request, params, channel)()
            } finally {
                partialResultRequests.remove(token)
                channel.close()
            }
        }
        return channel
    }
}

/** A request that receives partial results; its [coroutineScope] takes them in the order they came. */
internal class PartialResultSession(val coroutineScope: CoroutineScope, private val channel: SendChannel<JsonElement>) {
    /** Values that come after the request ended are dropped. */
    fun acceptPartialResult(value: JsonArray) = value.forEach { channel.trySend(it) }

    fun acceptEmptyResult() {
        channel.close()
    }
}
