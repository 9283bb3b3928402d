package dev.j_a.ide.lsp

/** Ids that stay unique among the plug-ins that use this library. */
object UniquePluginId {
    private const val PREFIX = "dev.j_a.ide.lsp"

    fun create(id: String): String = if (id.isEmpty()) PREFIX else "$PREFIX.$id"
}
