/*
 * Wraps a single initialize request so that the stored params go to the initializer only when run
 * is awaited.
 */
package dev.ide.lsp.impl

import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult

internal class InitializeCoroutine(
    private val initializer: LanguageServerInitializer<*>,
    private val initParams: InitializeParams,

    ) {
    suspend fun run(): InitializeResult {
        return initializer.initialize(initParams)
    }
}
