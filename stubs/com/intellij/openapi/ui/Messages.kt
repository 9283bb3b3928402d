// Stand-in for the IDE: dialogs on the console; plain behaviour so that the library runs outside the IDE.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.Graphics
import java.io.ByteArrayOutputStream
import javax.swing.Icon

object Messages {
    private class NamedIcon(val name: String) : Icon {
        override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
        override fun getIconWidth() = 0
        override fun getIconHeight() = 0
        override fun toString() = name
    }

    @JvmStatic fun getErrorIcon(): Icon = NamedIcon("error")
    @JvmStatic fun getWarningIcon(): Icon = NamedIcon("warning")
    @JvmStatic fun getInformationIcon(): Icon = NamedIcon("information")

    @JvmStatic fun showDialog(project: Project?, message: String, title: String, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int {
        println("$title\n$message")
        options.forEachIndexed { i, option -> println("${i + 1}. $option") }
        val line = readInputLine()?.trim() ?: return -1
        if (line.isEmpty()) return defaultOptionIndex
        val n = line.toIntOrNull() ?: return options.indexOf(line)
        return if (n in 1..options.size) n - 1 else -1
    }

    @JvmStatic fun showInputDialog(project: Project?, message: String, title: String, icon: Icon?, initialValue: String?, validator: InputValidator?): String? {
        println("$title\n$message\n[${initialValue ?: ""}]")
        val value = readInputLine()?.ifEmpty { initialValue } ?: return null
        // In this stub, input that the validator refuses gives null, as if the dialog were
        // cancelled; in the IDE, such input keeps the OK button disabled and the dialog stays
        // open.
        return if (validator == null || validator.checkInput(value)) value else null
    }

    // Byte by byte from System.in at each call, so that System.setIn takes effect.
    private fun readInputLine(): String? {
        System.out.flush()
        val bytes = ByteArrayOutputStream()
        while (true) {
            val b = System.`in`.read()
            if (b < 0 && bytes.size() == 0) return null
            if (b < 0 || b == '\n'.code) return bytes.toString(Charsets.UTF_8)
            if (b != '\r'.code) bytes.write(b)
        }
    }
}

interface InputValidator {
    fun checkInput(inputString: String): Boolean
    fun canClose(inputString: String): Boolean
}
