package dev.j_a.ide.lsp.features.references.usage

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import dev.j_a.ide.lsp.api.LanguageServerConfiguration

/** A symbol whose usages a language server finds; [name] is its text in the document. */
class LanguageServerUsageTargetElement(
    val configuration: LanguageServerConfiguration<*>?,
    override val project: Project,
    val name: String,
) : PsiElement
