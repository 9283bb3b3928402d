// Stand-in for the IDE: files on the local disk; plain behaviour so that the library runs outside the IDE.
package com.intellij.openapi.vfs

import java.nio.file.*
import java.util.concurrent.ConcurrentHashMap

/** One instance a file, kept across renames and moves, as in the IDE. */
class VirtualFile internal constructor(internal var nio: Path) {
    var isValid = true
        internal set
    val name get() = nio.fileName?.toString() ?: ""
    /**
     * The path uses the platform's separator, so on Windows it contains backslashes, while the
     * IDE's paths always use forward slashes.
     */
    val path get() = nio.toString()
    val extension get() = name.lastIndexOf('.').let { if (it < 0) null else name.substring(it + 1) }
    val url get() = "file://$path"
    val isDirectory get() = Files.isDirectory(nio)
    val isWritable get() = Files.isWritable(nio)
    val parent get() = nio.parent?.let { LocalFileSystem.getInstance().findFileByNioFile(it) }
    val children: Array<VirtualFile>
        get() = if (isDirectory) Files.list(nio).use { s -> s.sorted().toList() }.mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(it) }.toTypedArray() else emptyArray()
    fun toNioPath(): Path = nio
    fun contentsToByteArray(): ByteArray = Files.readAllBytes(nio)
    /**
     * This stub needs no write action for createChildData, rename, move or delete, while the IDE
     * requires one for each.
     */
    fun createChildData(requestor: Any?, name: String) = LocalFileSystem.getInstance().findFileByNioFile(Files.createFile(nio.resolve(name)))!!
    fun rename(requestor: Any?, newName: String) = moveTo(nio.resolveSibling(newName))
    fun move(requestor: Any?, newParent: VirtualFile) = moveTo(newParent.nio.resolve(name))

    fun delete(requestor: Any?) {
        Files.walk(nio).use { s -> s.sorted(Comparator.reverseOrder()).toList() }.forEach(Files::delete)
        LocalFileSystem.getInstance().moved(nio, null)
    }

    private fun moveTo(target: Path) {
        Files.move(nio, target)
        LocalFileSystem.getInstance().moved(nio, target)
    }

    override fun toString() = path
}

class LocalFileSystem {
    private val files = ConcurrentHashMap<Path, VirtualFile>()

    fun findFileByPath(path: String) = findFileByNioFile(Path.of(path))

    fun findFileByNioFile(path: Path): VirtualFile? {
        val key = path.toAbsolutePath().normalize()
        return if (Files.exists(key)) files.computeIfAbsent(key) { VirtualFile(it) } else null
    }

    /** The files at and under [from] now stand under [to]; with no [to] they are deleted. */
    internal fun moved(from: Path, to: Path?) = files.keys.filter { it.startsWith(from) }.forEach { old ->
        val file = files.remove(old) ?: return@forEach
        if (to == null) file.isValid = false else files[to.resolve(from.relativize(old)).also { file.nio = it }] = file
    }

    companion object {
        private val instance = LocalFileSystem()
        @JvmStatic fun getInstance() = instance
    }
}
