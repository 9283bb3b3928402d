/*
 * Lists a project's language server configurations and hands out one manager per project.
 */
package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import dev.ide.lsp.impl.LanguageServerManagerImpl
import java.util.concurrent.ConcurrentHashMap

/** The language servers of a project. */
interface LanguageServerManager {
    fun serverConfigurations(): List<LanguageServerConfiguration<*>>

    /**
     * Filters a fresh list from serverConfigurations on every call.
     */
    fun findServerConfigurations(
        predicate: (LanguageServerConfiguration<*>) -> Boolean,
    ): List<LanguageServerConfiguration<*>> = serverConfigurations().filter(predicate)

    companion object {
        // Holds one implementation per project, made on the first getInstance and reused after
        // that; computeIfAbsent stops concurrent first calls from making two.
        private val managers = ConcurrentHashMap<Project, LanguageServerManagerImpl>()

        fun getInstance(project: Project): LanguageServerManagerImpl =
            managers.computeIfAbsent(project) { LanguageServerManagerImpl(it) }
    }
}
