// Stand-in for the IDE: renamers; plain behaviour so that the library runs outside the IDE.
package com.intellij.refactoring.rename

interface Renamer {
    fun getPresentableText(): String
    fun performRename()
}
