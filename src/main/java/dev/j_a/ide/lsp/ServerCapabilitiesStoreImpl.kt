/*
 * Answers whether a server offers a feature for a given file, from two sources: the capabilities
 * set once from the initialize result, and the dynamic registrations that register and unregister
 * add and remove. isSupported checks the static capabilities first, then falls back to any stored
 * registration under the feature's method whose options and document selector fit the file.
 */
package dev.j_a.ide.lsp

import com.google.gson.JsonObject
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.Unregistration
import java.nio.file.FileSystems
import java.util.concurrent.ConcurrentHashMap

/** The static capabilities of the initialize result plus the registrations that a server made since. */
internal class ServerCapabilitiesStoreImpl : ServerCapabilitiesStore {
    /**
     * Volatile, so a value set on the thread that handles initialize is seen by the threads that
     * call isSupported.
     */
    @Volatile
    override var staticCapabilities: ServerCapabilities? = null

    /**
     * Keyed by registration id, so a second registration with the same id replaces the first, and
     * unregistering an unknown id changes nothing.
     */
    private val registrations = ConcurrentHashMap<String, Registration>()

    override fun register(registration: Registration) {
        registrations[registration.id] = registration
    }

    override fun unregister(unregistration: Unregistration) {
        registrations.remove(unregistration.id)
    }

    override fun isSupported(file: VirtualFile, languageId: String, feature: ServerFeature): Boolean =
        staticCapabilities?.let(feature.isStaticallySupported) == true ||
            registrations.values.any { it.method == feature.method && it.appliesTo(file, languageId, feature) }

    /** A registration applies where its options set the feature's option and its document selector (if any) selects the file. */
    private fun Registration.appliesTo(file: VirtualFile, languageId: String, feature: ServerFeature): Boolean {
        val options = registerOptions as? JsonObject
        // For example, prepareRename needs "prepareProvider": true in the options; if the value is
        // false, missing, or the options object is absent, the registration is rejected.
        if (feature.requiredOption != null && options?.get(feature.requiredOption)?.asBoolean != true) return false
        // If there are no options or no selector array, the registration covers every file.
        val selector = options?.get("documentSelector")?.takeIf { it.isJsonArray } ?: return true
        return selector.asJsonArray.any { filter ->
            filter as JsonObject
            // Inside a filter, each field that is present must match and an absent field matches
            // anything; only the file scheme passes, and one matching filter is enough.
            filter["language"]?.asString.let { it == null || it == languageId } &&
                filter["scheme"]?.asString.let { it == null || it == "file" } &&
                filter["pattern"]?.asString.let {
                    it == null || FileSystems.getDefault().getPathMatcher("glob:$it").matches(file.toNioPath())
                }
        }
    }
}
