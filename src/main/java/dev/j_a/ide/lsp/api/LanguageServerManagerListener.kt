/*
 * Callbacks for the start, restart, failed start and end of a project's language servers,
 * delivered through the message bus under TOPIC.
 */
package dev.j_a.ide.lsp.api

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

/** State changes of a project's language servers. */
interface LanguageServerManagerListener {
    /**
     * Every method has an empty default body, so a listener overrides only the events it cares
     * about.
     */
    fun serverStarted(configuration: LanguageServerConfiguration<*>) {}

    /** A start after the first attempt. */
    fun serverRestarted(configuration: LanguageServerConfiguration<*>) {}

    fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, attemptCount: Int, error: Throwable) {}

    fun serverTerminated(descriptor: LanguageServerDescriptor<*>) {}

    companion object {
        /**
         * JvmField exposes TOPIC to Java callers as a static field.
         */
        @JvmField
        val TOPIC = Topic("language server manager", LanguageServerManagerListener::class.java)
    }
}
