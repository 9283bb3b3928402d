package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import dev.ide.lsp.impl.LanguageServerManager2
import java.util.concurrent.ConcurrentHashMap

/** The language servers of a project. */
interface LanguageServerManager {
    fun serverConfigurations(): List<LanguageServerConfiguration<*>>

    fun findServerConfigurations(
        predicate: (LanguageServerConfiguration<*>) -> Boolean,
    ): List<LanguageServerConfiguration<*>> = serverConfigurations().filter(predicate)

    companion object {
        private val managers = ConcurrentHashMap<Project, LanguageServerManager2>()

        fun getInstance(project: Project): LanguageServerManager2 =
            managers.computeIfAbsent(project) { LanguageServerManager2(it) }
    }
}
