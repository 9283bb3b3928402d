package dev.j_a.ide.lsp.api.serverCapabilities

import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.Unregistration

/** What a server offers: its static capabilities and its dynamic registrations. */
interface ServerCapabilitiesStore {
    var staticCapabilities: ServerCapabilities?

    fun register(registration: Registration)

    fun unregister(unregistration: Unregistration)

    /** True when [feature] is offered for [file], whose language is [languageId]. */
    fun isSupported(file: VirtualFile, languageId: String, feature: ServerFeature): Boolean
}
