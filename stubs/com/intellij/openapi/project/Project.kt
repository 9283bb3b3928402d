// Stand-in for the IDE: the project; plain behaviour so that the library runs outside the IDE.
package com.intellij.openapi.project

import com.intellij.openapi.vfs.*
import com.intellij.util.messages.MessageBus

open class Project(val name: String, val basePath: String) {
    val messageBus = MessageBus()
    var isDisposed = false
        private set
    val baseDir: VirtualFile get() = LocalFileSystem.getInstance().findFileByPath(basePath)!!
    fun dispose() { isDisposed = true }
}

interface DumbAware
