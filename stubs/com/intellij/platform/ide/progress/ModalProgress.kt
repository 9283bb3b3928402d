// Stand-in for the IDE: modal progress; plain behaviour so that the library runs outside the IDE.
package com.intellij.platform.ide.progress

import com.intellij.openapi.application.*
import com.intellij.openapi.project.Project
import kotlinx.coroutines.*

@OptIn(ExperimentalCoroutinesApi::class)
fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
    println("[modal progress] $title")
    val job = CoroutineScope(Dispatchers.Default).async(block = action)
    if (isEventThread()) pumpEventsUntil { job.isCompleted } else runBlocking { job.join() }
    return job.getCompleted()
}
