/*
 * Binds a placeholder intention to a project, file and editor so a coroutine can later run it by
 * calling invoke, which suspends until the intention finishes.
 */
package dev.ide.lsp.features.codeAction

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/**
 * Запускает [LanguageServerPlaceholderIntention] внутри корутины; результат отбрасывается.
 */
internal class IntentionInvocation(
    private val intention: LanguageServerPlaceholderIntention,
    private val project: Project,
    private val file: PsiFile,
    private val editor: Editor,
) {
    suspend fun invoke() {
        // Any exception thrown by invokeSuspending propagates to the caller.
        intention.invokeSuspending(project, file, editor)
    }
}
