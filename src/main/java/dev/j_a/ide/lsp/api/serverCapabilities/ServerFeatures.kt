package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * A server feature: the method under which a server registers it dynamically, the option that a
 * registration must set (if any), and the test of the static capabilities.
 */
class ServerFeature(
    val method: String,
    val requiredOption: String? = null,
    val isStaticallySupported: (ServerCapabilities) -> Boolean,
)

object ServerFeatures {
    private fun Either<Boolean, *>?.isOn(): Boolean = this != null && (isRight || left == true)

    object TextDocument {
        val codeLens = ServerFeature("textDocument/codeLens") { it.codeLensProvider != null }
        val codeAction = ServerFeature("textDocument/codeAction") { it.codeActionProvider.isOn() }
        val rename = ServerFeature("textDocument/rename") { it.renameProvider.isOn() }
        val prepareRename = ServerFeature("textDocument/rename", "prepareProvider") {
            it.renameProvider?.right?.prepareProvider == true
        }
        val linkedEditingRange =
            ServerFeature("textDocument/linkedEditingRange") { it.linkedEditingRangeProvider.isOn() }
    }
}
