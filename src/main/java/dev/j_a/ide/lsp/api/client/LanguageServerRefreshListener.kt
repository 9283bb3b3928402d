package dev.j_a.ide.lsp.api.client

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri

/** Editor refreshes asked for by a server; [DocumentUri] is set when the server named a document. */
interface LanguageServerRefreshListener {
    fun refreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) {}

    /** Called after every listener handled the refresh. */
    fun afterRefreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) {}

    enum class EditorRefreshReason {
        TextDocumentPushDiagnostics, SemanticTokens, CodeLenses, InlayHints, InlayValues, WorkspaceDiagnostics
    }

    companion object {
        @JvmField
        val TOPIC = Topic("language server refresh", LanguageServerRefreshListener::class.java)
    }
}
