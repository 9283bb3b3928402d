package dev.j_a.ide.lsp.api.descriptor

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCustomization
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.services.LanguageServer

/**
 * What a plug-in tells the library of its language server: how to start it ([commandLine], the
 * server interface [serverInterface]), the files it serves (extension to LSP language id) and
 * how the client behaves towards it.
 */
open class LanguageServerDescriptor<T : LanguageServer>(
    val id: String,
    val commandLine: List<String>,
    val serverInterface: Class<T>,
    val languageIds: Map<String, String>,
    val clientCustomization: ClientCustomization = ClientCustomization(),
    val clientConfiguration: ClientConfiguration = ClientConfiguration(),
    val workspaceFolders: WorkspaceFolders = WorkspaceFolders { listOf(it.baseDir) },
) {
    val serverSupport = ServerSupport(Logger.getInstance("#lsp.$id"))

    /** The LSP language id of [file], or null when the server does not serve it. */
    open fun languageId(file: VirtualFile): String? = languageIds[file.extension]

    class ServerSupport(val logger: Logger)
}

/** The folders of a project that are the server's workspace folders. */
fun interface WorkspaceFolders {
    fun findWorkspaceFolders(project: Project): List<VirtualFile>
}

/** The settings that the client gives a server (`workspace/configuration`, `workspace/didChangeConfiguration`). */
class ClientConfiguration(val settings: JsonObject = JsonObject()) {
    /** The setting of the item's dotted section, the whole settings for no section, JSON null when absent. */
    fun getConfigurationValue(item: ConfigurationItem): Any =
        item.section.orEmpty().split('.').filter { it.isNotEmpty() }
            .fold<String, JsonElement?>(settings) { value, key -> (value as? JsonObject)?.get(key) }
            ?: JsonNull.INSTANCE
}
