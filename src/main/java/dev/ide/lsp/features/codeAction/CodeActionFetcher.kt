/*
 * Holds fixed code-action request parameters and sends them to whichever suspending language
 * server is passed to fetch, so one fetcher can query several servers with the same request.
 */
package dev.ide.lsp.features.codeAction

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Запрашивает у языкового сервера code actions для заданных параметров.
 */
internal class CodeActionFetcher(private val params: CodeActionParams) {
    /**
     * The server's list of Command or CodeAction entries is returned as is, without filtering or
     * conversion.
     */
    suspend fun fetch(server: SuspendingLanguageServer<out LanguageServer>): List<Either<Command, CodeAction>> =
        server.textDocumentService.codeAction(params)
}
