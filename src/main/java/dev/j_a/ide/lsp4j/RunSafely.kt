package dev.j_a.ide.lsp4j

/** The log category of failures that the library catches and logs instead of rethrowing. */
object RunSafely
