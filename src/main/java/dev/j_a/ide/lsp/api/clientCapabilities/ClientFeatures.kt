/*
 * Names features of the client's capabilities and tests whether a ClientCapabilities announces
 * them; the contains operator lets callers write feature in capabilities.
 */
package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities

/** A feature that the client may announce in its capabilities. */
class ClientFeature(private val name: String, private val isAnnounced: (ClientCapabilities) -> Boolean) {
    /**
     * The dotted name, for logs and messages.
     */
    override fun toString(): String = name

    internal fun isIn(capabilities: ClientCapabilities): Boolean = isAnnounced(capabilities)
}

/**
 * Delegates to the feature's test, so a null part anywhere along the path makes the answer false.
 */
operator fun ClientCapabilities.contains(feature: ClientFeature): Boolean = feature.isIn(this)

object ClientFeatures {
    object TextDocument {
        /**
         * A section that is present counts as announced, whatever its fields hold.
         */
        val codeLens = ClientFeature("textDocument.codeLens") { it.textDocument?.codeLens != null }
        val codeAction = ClientFeature("textDocument.codeAction") { it.textDocument?.codeAction != null }
        val rename = ClientFeature("textDocument.rename") { it.textDocument?.rename != null }
        val linkedEditingRanges =
            ClientFeature("textDocument.linkedEditingRange") { it.textDocument?.linkedEditingRange != null }
    }

    object Window {
        /**
         * Here the flag itself must be true; a missing window or a false value does not count.
         */
        val workDoneProgressCreate = ClientFeature("window.workDoneProgress") { it.window?.workDoneProgress == true }
    }
}
