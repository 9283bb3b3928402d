package dev.j_a.ide.lsp.features.rename.linkedEditingRange

import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.LinkedEditingRanges

/** The ranges of a document that a server links for editing, with the name they hold now. */
data class LinkedEditingRangeTarget(
    val currentName: String,
    val uri: DocumentUri,
    val offset: Int,
    val configurationId: String,
    val ranges: LinkedEditingRanges,
)
