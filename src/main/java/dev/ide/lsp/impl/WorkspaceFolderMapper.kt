package dev.ide.lsp.impl

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.WorkspaceFolder

/** Maps the IDE's folders to LSP workspace folders. */
internal object WorkspaceFolderMapper {
    fun toWorkspaceFolder(folder: VirtualFile): WorkspaceFolder = WorkspaceFolder(DocumentUri.of(folder).uri, folder.name)
}
