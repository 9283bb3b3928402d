// Stand-in for the IDE: refactoring texts; plain behaviour so that the library runs outside the IDE.
package com.intellij.refactoring

object RefactoringBundle {
    // The stand-in has no IDE texts: answers the key.
    @JvmStatic fun message(key: String, vararg params: Any?) = key
}
