package dev.j_a.ide.lsp.api.markup

/** Escaping of text put into markup. */
object MarkupEscaping {
    fun escapeForHtml(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")
}
