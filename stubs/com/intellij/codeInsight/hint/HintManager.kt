// Stand-in for the IDE: editor hints on the console; plain behaviour so that the library runs outside the IDE.
package com.intellij.codeInsight.hint

import com.intellij.openapi.editor.Editor

class HintManager {
    fun showErrorHint(editor: Editor, text: String) = println("[error hint] $text")
    fun showInformationHint(editor: Editor, text: String) = println("[hint] $text")

    companion object {
        private val instance = HintManager()
        @JvmStatic fun getInstance() = instance
    }
}
