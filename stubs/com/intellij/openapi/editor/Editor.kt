// Stand-in for the IDE: documents and text editors; plain behaviour so that the library runs outside the IDE.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class Document(text: CharSequence) {
    private val buf = StringBuilder(text)
    val charsSequence: CharSequence get() = buf
    val text get() = buf.toString()
    val textLength get() = buf.length
    val lineCount get() = buf.count { it == '\n' } + 1
    var isWritable = true
    var modificationStamp = 0L
        private set

    fun getLineNumber(offset: Int) = (0 until offset).count { buf[it] == '\n' }

    fun getLineStartOffset(line: Int): Int {
        var offset = 0
        repeat(line) { offset = buf.indexOf("\n", offset).also { if (it < 0) throw IndexOutOfBoundsException("line $line") } + 1 }
        return offset
    }

    fun getLineEndOffset(line: Int) = buf.indexOf("\n", getLineStartOffset(line)).let { if (it < 0) buf.length else it }

    /**
     * Unlike the IDE, which requires a write action to change a document, this stub checks only
     * isWritable. Any thread may edit it, and the stamp goes up by exactly one for each change.
     */
    fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
        if (!isWritable) throw ReadOnlyModificationException(this, "Document is read-only")
        buf.replace(startOffset, endOffset, s.toString())
        modificationStamp++
    }

    fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
    fun deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")
    fun setText(text: CharSequence) = replaceString(0, buf.length, text)
}

class ReadOnlyModificationException(val document: Document, message: String?) : RuntimeException(message)

class Editor(val document: Document, val project: Project?, val virtualFile: VirtualFile?) {
    val caretModel = CaretModel()
    val selectionModel = SelectionModel(document)
}

class CaretModel {
    var offset = 0
    fun moveToOffset(offset: Int) { this.offset = offset }
}

class SelectionModel(private val document: Document) {
    var selectionStart = 0
        private set
    var selectionEnd = 0
        private set
    val selectedText get() = if (hasSelection()) document.text.substring(selectionStart, selectionEnd) else null
    fun hasSelection() = selectionStart < selectionEnd

    fun setSelection(startOffset: Int, endOffset: Int) {
        selectionStart = minOf(startOffset, endOffset)
        selectionEnd = maxOf(startOffset, endOffset)
    }
}
