package dev.j_a.ide.lsp.api.semanticTokens

/** The semantic token types that the client knows: those of the protocol. */
object SemanticTokenTypes {
    @JvmStatic
    fun registeredNames(): List<String> = org.eclipse.lsp4j.SemanticTokenTypes::class.java.fields.map { it.get(null) as String }
}
