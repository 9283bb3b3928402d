package dev.lsp.features.codeLenses

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.CodeLensParams
import org.eclipse.lsp4j.services.LanguageServer

/** Requests the code lenses of a document from a language server. */
internal class CodeLensListLambda(val params: CodeLensParams) :
    suspend (SuspendingLanguageServer<out LanguageServer>) -> List<CodeLens>? {

    override suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): List<CodeLens>? =
        server.textDocumentService.codeLenses(params)
}
