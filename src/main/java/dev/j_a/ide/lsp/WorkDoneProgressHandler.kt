package dev.j_a.ide.lsp

import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.openapi.project.Project
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.ConcurrentHashMap

/**
 * Shows the work-done progress of a server through the IDE's progress indicators, one per token;
 * cancelling a cancellable one calls [onCancel] with its token.
 */
internal class WorkDoneProgressHandler(
    private val project: Project,
    private val onCancel: (Either<String, Int>) -> Unit,
) {
    private val progresses = ConcurrentHashMap<Either<String, Int>, Progress>()

    private inner class Progress(private val token: Either<String, Int>) : ProgressIndicatorBase() {
        @Volatile
        var cancellable = false

        override fun cancel() {
            if (!cancellable || isCanceled) return
            super.cancel()
            onCancel(token)
        }

        fun update(message: String?, percentage: Int?) {
            if (message != null) text2 = message
            if (percentage != null) {
                isIndeterminate = false
                fraction = percentage / 100.0
            }
        }
    }

    /** A token that the client created for its own request. */
    fun manageProgressToken(token: Either<String, Int>) = createProgress(token)

    fun createProgress(token: Either<String, Int>) {
        if (!project.isDisposed) progresses.putIfAbsent(token, Progress(token))
    }

    fun beginProgress(token: Either<String, Int>, title: String, message: String?, cancellable: Boolean, percentage: Int?) {
        val progress = progresses[token] ?: return
        progress.text = title
        progress.cancellable = cancellable
        progress.update(message, percentage)
        progress.start()
    }

    /** A report keeps the cancellability of the begin: a report that leaves it out can't be told apart here. */
    fun reportProgress(token: Either<String, Int>, message: String?, cancellable: Boolean, percentage: Int?) {
        progresses[token]?.update(message, percentage)
    }

    fun endProgress(token: Either<String, Int>, message: String?) {
        progresses.remove(token)?.run {
            if (message != null) text2 = message
            stop()
        }
    }

    /** Stops every progress still shown. */
    fun dispose() {
        progresses.values.forEach { it.stop() }
        progresses.clear()
    }
}
