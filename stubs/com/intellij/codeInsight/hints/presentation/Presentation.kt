// Stand-in for the IDE: inlay presentations; plain behaviour so that the library runs outside the IDE.
package com.intellij.codeInsight.hints.presentation

import com.intellij.openapi.editor.Editor
import java.awt.Point
import java.awt.event.MouseEvent

// toString gives its text.
interface InlayPresentation { fun mouseClicked(event: MouseEvent?, translated: Point?) {} }

enum class MouseButton { Left, Middle, Right }

class PresentationFactory(val editor: Editor) {
    fun smallText(text: String): InlayPresentation = object : InlayPresentation { override fun toString() = text }

    fun onClick(base: InlayPresentation, button: MouseButton, onClick: (MouseEvent?, Point?) -> Unit): InlayPresentation =
        object : InlayPresentation {
            override fun mouseClicked(event: MouseEvent?, translated: Point?) = onClick(event, translated)
            override fun toString() = base.toString()
        }
}
