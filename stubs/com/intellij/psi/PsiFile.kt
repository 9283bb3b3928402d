// Stand-in for the IDE: the program structure (files only); plain behaviour so that the library runs outside the IDE.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface PsiElement { val project: Project }

open class PsiFile(override val project: Project, val virtualFile: VirtualFile) : PsiElement {
    val name get() = virtualFile.name
    override fun equals(other: Any?) = other is PsiFile && other.project == project && other.virtualFile == virtualFile
    override fun hashCode() = 31 * project.hashCode() + virtualFile.hashCode()
}

class PsiManager(private val project: Project) {
    fun findFile(file: VirtualFile) = if (file.isDirectory) null else PsiFile(project, file)
    companion object { @JvmStatic fun getInstance(project: Project) = PsiManager(project) }
}

class PsiDocumentManager(private val project: Project) {
    // Nothing to do: the stand-in's files are read straight from their documents.
    fun commitAllDocuments() {}
    fun getPsiFile(document: Document) = FileDocumentManager.getInstance().getFile(document)?.let { PsiManager(project).findFile(it) }
    companion object { @JvmStatic fun getInstance(project: Project) = PsiDocumentManager(project) }
}

interface ElementDescriptionLocation

interface ElementDescriptionProvider {
    fun getElementDescription(element: PsiElement, location: ElementDescriptionLocation): String?
}
