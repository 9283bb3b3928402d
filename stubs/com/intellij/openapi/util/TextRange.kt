// Stand-in for the IDE: text ranges; plain behaviour so that the library runs outside the IDE.
package com.intellij.openapi.util

data class TextRange(val startOffset: Int, val endOffset: Int) {
    val length get() = endOffset - startOffset
    fun subSequence(sequence: CharSequence) = sequence.subSequence(startOffset, endOffset)
    fun substring(str: String) = str.substring(startOffset, endOffset)
    fun contains(offset: Int) = offset in startOffset..endOffset
    fun shiftRight(delta: Int) = TextRange(startOffset + delta, endOffset + delta)
}
