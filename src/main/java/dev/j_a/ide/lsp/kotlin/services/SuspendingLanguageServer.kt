/*
 * Wraps an LSP4J server so that its requests read as suspending calls: each method sends the
 * request and awaits the returned CompletableFuture without blocking a thread. The ready deferred
 * marks the end of initialization. The request methods do not wait for it, so callers call
 * awaitReady first, which also rethrows the failure of a failed start.
 */
package dev.j_a.ide.lsp.kotlin.services

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.CodeLensParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import org.eclipse.lsp4j.services.LanguageServer

/** A language server whose requests suspend until the server answers. */
class SuspendingLanguageServer<T : LanguageServer>(val server: T, private val ready: Deferred<*>) {
    val textDocumentService = TextDocumentService()
    val workspaceService = WorkspaceService()

    /** Waits until the server is initialized. */
    suspend fun awaitReady(): Any? = ready.await()

    inner class TextDocumentService {
        // Read on every use, so each request goes to whatever service the server returns at that
        // moment.
        private val service get() = server.textDocumentService

        // The Either3 keeps the protocol's three answer shapes apart for the caller to tell which
        // one came back.
        suspend fun prepareRename(params: PrepareRenameParams): Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>? =
            service.prepareRename(params).await()

        suspend fun rename(params: RenameParams): WorkspaceEdit? = service.rename(params).await()

        suspend fun linkedEditingRange(params: LinkedEditingRangeParams): LinkedEditingRanges? =
            service.linkedEditingRange(params).await()

        // A null answer becomes an empty list, while the other requests pass null on unchanged.
        suspend fun codeAction(params: CodeActionParams): List<Either<Command, CodeAction>> =
            service.codeAction(params).await().orEmpty()

        suspend fun resolveCodeAction(action: CodeAction): CodeAction = service.resolveCodeAction(action).await()

        suspend fun codeLenses(params: CodeLensParams): List<CodeLens>? = service.codeLens(params).await()

        suspend fun resolveCodeLens(lens: CodeLens): CodeLens? = service.resolveCodeLens(lens).await()
    }

    inner class WorkspaceService {
        /**
         * The result's type depends on the command that ran, so it stays Any?.
         */
        suspend fun executeCommand(params: ExecuteCommandParams): Any? = server.workspaceService.executeCommand(params).await()
    }
}
