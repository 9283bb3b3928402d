package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.notification.NotificationGroup
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType

/** How the messages of a server are shown. */
open class ClientWindowUserInterfaceSupport {
    enum class MessageDisplayType { Notification, Suppressed }

    enum class LanguageServerMessageGroupType { ServerMessage, RenameError }

    /** Log messages are suppressed, the others notified. */
    open fun getMessageType(params: MessageParams): MessageDisplayType =
        if (params.type == MessageType.Log) MessageDisplayType.Suppressed else MessageDisplayType.Notification

    open fun getMessageGroup(type: LanguageServerMessageGroupType): NotificationGroup =
        NotificationGroup("Language server: $type")
}
