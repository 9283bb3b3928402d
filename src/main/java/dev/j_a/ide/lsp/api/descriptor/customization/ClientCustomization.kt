package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.ElementDescriptionLocation
import com.intellij.psi.PsiElement

/** How the client behaves towards a server; each part may be replaced by a plug-in. */
open class ClientCustomization(
    val windowUserInterfaceSupport: ClientWindowUserInterfaceSupport = ClientWindowUserInterfaceSupport(),
    val findUsagesSupport: ClientFindUsagesSupport = ClientFindUsagesSupport(),
    val languageSyntaxSupport: ClientLanguageSyntaxSupport = ClientLanguageSyntaxSupport(),
)

/** Descriptions of find-usages targets; null leaves the description to the library. */
open class ClientFindUsagesSupport {
    open fun getElementDescription(element: PsiElement, location: ElementDescriptionLocation): String? = null
}

/** The syntax of the server's language, as far as the client needs it. */
open class ClientLanguageSyntaxSupport {
    /** The identifier at or just before [offset], made of the characters that [isIdentifierPart] accepts. */
    open fun findIdentifierRange(document: Document, offset: Int, isIdentifierPart: ((Char) -> Boolean)?): TextRange? {
        val part = isIdentifierPart ?: Char::isJavaIdentifierPart
        val text = document.charsSequence
        var start = offset.coerceIn(0, text.length)
        var end = start
        while (start > 0 && part(text[start - 1])) start--
        while (end < text.length && part(text[end])) end++
        return if (start < end) TextRange(start, end) else null
    }
}
