/*
 * Gives the find-usages UI a description for language-server usage targets. It first asks the
 * client customization's find-usages support, reached through the element's configuration and
 * descriptor. If that yields nothing, it falls back to a bundle message, but only for the
 * usage-view type location. Any other element gets null.
 */
package dev.j_a.ide.lsp.features.references.usage

import com.intellij.psi.ElementDescriptionLocation
import com.intellij.psi.ElementDescriptionProvider
import com.intellij.psi.PsiElement
import com.intellij.usageView.UsageViewTypeLocation

import dev.j_a.ide.lsp.api.LanguageServerMessageBundle

class LanguageServerElementDescriptionProvider : ElementDescriptionProvider {
    override fun getElementDescription(element: PsiElement, location: ElementDescriptionLocation): String? {
        return when (element) {
            is LanguageServerUsageTargetElement -> {
                // A null anywhere in this chain, or a null answer from the customization, falls
                // through to the fallback.
                element.configuration
                    ?.descriptor
                    ?.clientCustomization
                    ?.findUsagesSupport
                    ?.getElementDescription(element, location)
                    ?: if (location is UsageViewTypeLocation) {
                        LanguageServerMessageBundle.i18n(descriptionKey)
                    } else {
                        null
                    }
            }
            else -> null
        }
    }

    private companion object {
        private val descriptionKey: String = decodeString("")

        // XORs each character with 23 and a key cycling over seven values
        private fun decodeString(encoded: String): String {
            val chars = encoded.toCharArray()
            for (i in chars.indices) {
                // The key depends on position modulo seven, so index 7 reuses index 0's value of
                // 100.
                val key = when (i % 7) {
                    0 -> 100
                    1 -> 124
                    2 -> 124
                    3 -> 126
                    4 -> 106
                    5 -> 10
                    else -> 22
                }
                // XOR undoes itself, so applying the same step again restores the input.
                chars[i] = (chars[i].code xor (23 xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
