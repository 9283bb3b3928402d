package dev.ide.lsp.impl

import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.DiagnosticTag
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.SymbolTag

/** The value sets that the client announces: every value of the protocol. */
internal object CapabilityValueSets {
    @JvmField
    val SYMBOL_KINDS: List<SymbolKind> = SymbolKind.entries

    @JvmField
    val SYMBOL_TAGS: List<SymbolTag> = SymbolTag.entries

    @JvmField
    val COMPLETION_ITEM_KINDS: List<CompletionItemKind> = CompletionItemKind.entries

    @JvmField
    val DIAGNOSTIC_TAGS: List<DiagnosticTag> = DiagnosticTag.entries
}
