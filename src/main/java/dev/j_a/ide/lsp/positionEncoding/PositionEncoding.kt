package dev.j_a.ide.lsp.positionEncoding

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/** How a server counts the characters of a line: UTF-8 bytes, UTF-16 units or code points. */
enum class PositionEncoding(val lspName: String) {
    UTF8("utf-8"), UTF16("utf-16"), UTF32("utf-32");

    private fun units(text: CharSequence, start: Int, end: Int): Int = when (this) {
        UTF16 -> end - start
        UTF32 -> Character.codePointCount(text, start, end)
        UTF8 -> text.subSequence(start, end).toString().toByteArray(Charsets.UTF_8).size
    }

    fun offsetToPosition(document: Document, offset: Int): Position {
        val line = document.getLineNumber(offset)
        val lineStart = document.getLineStartOffset(line)
        return Position(line, units(document.charsSequence, lineStart, offset))
    }

    /** The document offset of [position]; past the end of its line it stops at the line's end. */
    fun positionToOffset(document: Document, position: Position): Int {
        if (position.line >= document.lineCount) return document.textLength
        val lineStart = document.getLineStartOffset(position.line)
        val lineEnd = document.getLineEndOffset(position.line)
        var offset = lineStart
        while (offset < lineEnd && units(document.charsSequence, lineStart, offset) < position.character) {
            offset += if (Character.isHighSurrogate(document.charsSequence[offset])) 2 else 1
        }
        return offset
    }

    companion object {
        /** The encoding that a server chose; UTF-16 when it chose none. */
        fun of(name: String?): PositionEncoding = entries.firstOrNull { it.lspName == name } ?: UTF16
    }
}

fun PositionEncoding.rangeToTextRange(document: Document, range: Range): TextRange =
    TextRange(positionToOffset(document, range.start), positionToOffset(document, range.end))
