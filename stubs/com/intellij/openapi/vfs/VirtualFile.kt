// Stand-in for the IDE: files on the local disk; plain behaviour so that the library runs outside the IDE.
package com.intellij.openapi.vfs

import java.nio.file.*

class VirtualFile(path: Path) {
    private val nio = path.toAbsolutePath().normalize()
    val name get() = nio.fileName?.toString() ?: ""
    val path get() = nio.toString()
    val extension get() = name.lastIndexOf('.').let { if (it < 0) null else name.substring(it + 1) }
    val url get() = "file://$path"
    val isDirectory get() = Files.isDirectory(nio)
    val isWritable get() = Files.isWritable(nio)
    val parent get() = nio.parent?.let { VirtualFile(it) }
    val children: Array<VirtualFile>
        get() = if (isDirectory) Files.list(nio).use { s -> s.sorted().map { VirtualFile(it) }.toList() }.toTypedArray() else emptyArray()
    fun toNioPath(): Path = nio
    fun contentsToByteArray(): ByteArray = Files.readAllBytes(nio)
    override fun equals(other: Any?) = other is VirtualFile && other.nio == nio
    override fun hashCode() = nio.hashCode()
    override fun toString() = path
}

class LocalFileSystem {
    fun findFileByPath(path: String) = findFileByNioFile(Path.of(path))
    fun findFileByNioFile(path: Path) = if (Files.exists(path)) VirtualFile(path) else null

    companion object {
        private val instance = LocalFileSystem()
        @JvmStatic fun getInstance() = instance
    }
}
