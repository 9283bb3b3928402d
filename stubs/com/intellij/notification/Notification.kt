// Stand-in for the IDE: notifications on the console; plain behaviour so that the library runs outside the IDE.
package com.intellij.notification

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class NotificationType { INFORMATION, WARNING, ERROR }

class NotificationGroup(val displayId: String) {
    fun createNotification(title: String, content: String, type: NotificationType) = Notification(displayId, title, content, type)
}

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
    fun notify(project: Project?) {
        println("[notification $groupId $type] $title: $content")
        (shown as MutableList<Notification>) += this
    }

    companion object { val shown: List<Notification> = CopyOnWriteArrayList() }
}
