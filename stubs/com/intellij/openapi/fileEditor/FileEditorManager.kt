// Stand-in for the IDE: file documents and open editors; plain behaviour so that the library runs outside the IDE.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager private constructor() {
    private val documents = ConcurrentHashMap<VirtualFile, Document>()

    fun getDocument(file: VirtualFile) = if (file.isDirectory) null else documents.computeIfAbsent(file) {
        // The contents are always decoded as UTF-8 and keep their own line breaks. The IDE instead
        // uses the file's charset and turns every line separator into a newline character.
        Document(String(file.contentsToByteArray(), Charsets.UTF_8)).apply { isWritable = file.isWritable }
    }

    fun getFile(document: Document) = documents.entries.firstOrNull { it.value === document }?.key

    fun saveAllDocuments() = documents.forEach { (file, document) ->
        val path = file.toNioPath()
        if (file.isValid && (!Files.exists(path) || String(Files.readAllBytes(path), Charsets.UTF_8) != document.text)) Files.writeString(path, document.text)
    }

    companion object {
        private val instance = FileDocumentManager()
        @JvmStatic fun getInstance() = instance
    }
}

class OpenFileDescriptor(val project: Project, val file: VirtualFile, val offset: Int = 0)

class FileEditorManager(val project: Project) {
    private val editors = LinkedHashMap<VirtualFile, Editor>()
    val openFiles get() = synchronized(editors) { editors.keys.toTypedArray() }
    @Volatile var selectedTextEditor: Editor? = null
        private set

    fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? {
        val file = descriptor.file
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
        val editor = synchronized(editors) { editors.getOrPut(file) { Editor(document, project, file) } }
        editor.caretModel.moveToOffset(descriptor.offset)
        selectedTextEditor = editor
        println("[editor] opened ${file.path}")
        return editor
    }

    companion object {
        private val instances = ConcurrentHashMap<Project, FileEditorManager>()
        @JvmStatic fun getInstance(project: Project): FileEditorManager = instances.computeIfAbsent(project) { FileEditorManager(it) }
    }
}
