package dev.j_a.ide.lsp.api.semanticTokens

/** The semantic token modifiers that the client knows: those of the protocol. */
object SemanticTokenModifiers {
    @JvmStatic
    fun registeredNames(): List<String> = org.eclipse.lsp4j.SemanticTokenModifiers::class.java.fields.map { it.get(null) as String }
}
