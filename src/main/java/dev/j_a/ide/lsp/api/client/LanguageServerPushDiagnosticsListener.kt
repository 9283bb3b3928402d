/*
 * Message-bus callbacks for diagnostics that a server pushes, in two passes, so a listener can act
 * after all the others have seen the same params.
 */
package dev.j_a.ide.lsp.api.client

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.PublishDiagnosticsParams

/** Diagnostics pushed by a server (`textDocument/publishDiagnostics`). */
interface LanguageServerPushDiagnosticsListener {
    /**
     * The empty default lets a listener override only one of the two passes.
     */
    fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {}

    /** Called after every listener received the diagnostics. */
    fun afterReceivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {}

    companion object {
        /**
         * Listeners subscribe and publishers publish under this topic; JvmField makes it a static
         * field for Java.
         */
        @JvmField
        val TOPIC = Topic("language server push diagnostics", LanguageServerPushDiagnosticsListener::class.java)
    }
}
