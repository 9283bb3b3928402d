// Stand-in for the IDE: progress indicators and the status bar; plain behaviour so that the library runs outside the IDE.
package com.intellij.openapi.progress.util

import java.util.concurrent.CopyOnWriteArrayList

open class ProgressIndicatorBase {
    var text: String? = null
    var text2: String? = null
        set(value) { if (isRunning && value != field) println("[progress] $value"); field = value }
    var fraction = 0.0
        set(value) { if (isRunning && value != field) println("[progress] ${(value * 100).toInt()}%"); field = value }
    var isIndeterminate = true
    @Volatile var isCanceled = false
        private set
    @Volatile var isRunning = false
        private set

    open fun start() { isRunning = true; indicators += this; println("[progress] $text") }
    open fun stop() { isRunning = false; indicators -= this; println("[progress] done: $text") }
    open fun cancel() { isCanceled = true; println("[progress] canceled: $text") }

    companion object {
        private val indicators = CopyOnWriteArrayList<ProgressIndicatorBase>()
        val running: List<ProgressIndicatorBase> get() = indicators // the stand-in's status bar
    }
}
