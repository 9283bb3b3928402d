package dev.j_a.ide.lsp.api

import java.text.MessageFormat
import java.util.ResourceBundle

/** Texts of the library, from messages/LanguageServerBundle.properties. */
object LanguageServerMessageBundle {
    private val bundle = ResourceBundle.getBundle("messages.LanguageServerBundle")

    /** The text of [key] with [params] filled in; a key that the bundle lacks answers itself. */
    fun i18n(key: String, vararg params: Any?): String {
        val pattern = if (bundle.containsKey(key)) bundle.getString(key) else return key
        return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
    }
}
