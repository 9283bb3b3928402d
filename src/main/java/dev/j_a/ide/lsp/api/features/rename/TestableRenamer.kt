package dev.j_a.ide.lsp.api.features.rename

/** A renamer that tests can drive without asking the user. */
interface TestableRenamer {
    fun performRename(newName: String)
}
