// Stand-in for the IDE: write commands; plain behaviour so that the library runs outside the IDE.
package com.intellij.openapi.command

import com.intellij.openapi.application.*
import com.intellij.openapi.project.Project
import kotlinx.coroutines.*

internal val writeDepth = ThreadLocal.withInitial { 0 }

private fun <T> inWriteAction(action: () -> T): T {
    writeDepth.set(writeDepth.get() + 1)
    try { return action() } finally { writeDepth.set(writeDepth.get() - 1) }
}

suspend fun <T> writeCommandAction(project: Project, commandName: String, action: () -> T): T =
    withContext(Dispatchers.EDT) { inWriteAction(action) }

object WriteCommandAction {
    @JvmStatic fun runWriteCommandAction(project: Project?, runnable: Runnable) =
        ApplicationManager.getApplication().invokeAndWait { inWriteAction(runnable::run) }
}
