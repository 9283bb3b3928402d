/*
 * Provides a rename action driven by language servers for the file open in the editor.
 * performRename reads the project, editor, file and caret offset on the event dispatch thread,
 * then continues under a modal progress. It first asks servers for linked editing ranges, which
 * start an inline template that edits all linked occurrences at once. If no server returns ranges,
 * it falls back to prepareRename, an input dialog and a rename request whose WorkspaceEdit is
 * applied in a write command. Servers are tried in the order the manager returns them, and each
 * position is converted with that server's own position encoding.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.template.TemplateBuilderImpl
import com.intellij.codeInsight.template.TemplateManager
import com.intellij.codeInsight.template.impl.ConstantNode
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ReadOnlyModificationException
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiManager
import com.intellij.refactoring.RefactoringBundle
import com.intellij.refactoring.rename.Renamer
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.features.rename.TestableRenamer
import dev.j_a.ide.lsp.api.markup.MarkupEscaping
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import dev.ide.lsp.impl.WriteCommandEditor
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import kotlin.coroutines.cancellation.CancellationException

/**
 * Everything comes from the DataContext given at construction. If the project, editor or virtual
 * file is missing, both performRename overloads return without doing anything. DumbAware lets the
 * platform offer this renamer while indexes are being built.
 */
internal class LanguageServerChoosingRenamer(private val dataContext: DataContext) : Renamer, TestableRenamer, DumbAware {

    /**
     * Serves both as the rename dialog title and as the text the platform shows for this renamer;
     * the bundle key comes from the companion's string table.
     */
    override fun getPresentableText(): String = LanguageServerMessageBundle.i18n(decode(-22010, 22615))

    /**
     * Renames the symbol at the caret with the language servers of the current file.
     */
    override fun performRename() {

        // The data context and caret must be read here, before work moves into the progress
        // coroutine, which runs off this thread.
        ThreadingAssertions.assertEventDispatchThread()

        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
        val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
        val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return

        val document = editor.document
        // The offset is captured once, and every later server call reuses it.
        val offset = editor.caretModel.offset
        val fileUri = DocumentUri.of(file)

        // The offset is fetched in the editor context above.
        // The remaining actions are performed off the editor thread.
        runWithModalProgressBlocking(
            project = project,
            title = LanguageServerMessageBundle.i18n(decode(-22006, -15855))
        ) {
            // The interactive prepareRename and rename path runs only when no server produced
            // linked editing ranges.
            if (!renameWithLinkedEditingRanges(
                    project = project,
                    fileUri = fileUri,
                    virtualFile = file,
                    editor = editor,
                    document = document,
                    fileOffset = offset,
                )
            ) {
                performInteractiveLanguageServerRename(
                    project = project,
                    virtualFile = file,
                    editor = editor,
                    editorOffset = offset,
                    fileUri = fileUri,
                )
            }
        }
    }

    /**
     * Renames the symbol at the caret to [newName] without user interaction; only meant for unit test mode.
     */
    override fun performRename(newName: String) {

        // Kotlin assert is checked only when JVM assertions are enabled, so this guards test runs
        // rather than blocking production calls.
        assert(ApplicationManager.getApplication().isUnitTestMode) {
            decode(-22007, -28942)
        }

        ThreadingAssertions.assertEventDispatchThread()

        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
        val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
        val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return

        val document = editor.document
        val offset = editor.caretModel.offset
        val fileUri = DocumentUri.of(file)

        // ifEmpty performs a non-local return, so no progress dialog opens when no server supports
        // rename for this file.
        val configurations = LanguageServerManager.getInstance(project).findServerConfigurations { supportsRename(file, it) }.ifEmpty { return }

        runWithModalProgressBlocking(
            project = project,
            title = LanguageServerMessageBundle.i18n(decode(-22009, -23813))
        ) {
            val documentIdentifier = fileUri.asIdentifier()
            for (configuration in configurations) {
                // Positions are converted per server because each configuration has its own
                // position encoding, so one offset can map to different Position values.
                val position = readAction {
                    toDocumentPosition(configuration, document, offset)
                }
                // Stops at the first server whose request succeeds. A server that fails with a
                // read-only or response error has already been reported by sendRenameRequest, and
                // the next one is tried.
                if (sendRenameRequest(configuration, documentIdentifier, position, newName)) {
                    break
                }
            }
        }
    }

    /**
     * Loops over rename-capable servers and returns as soon as one handles the request, which
     * includes the user cancelling the dialog. When the list is empty or every server declines,
     * the failure hint is shown instead.
     */
    private suspend fun performInteractiveLanguageServerRename(
        project: Project,
        virtualFile: VirtualFile,
        editor: Editor,
        editorOffset: Int,
        fileUri: DocumentUri,
    ) {

        val configurations = LanguageServerManager.getInstance(project).findServerConfigurations { supportsRename(virtualFile, it) }
        val documentIdentifier = fileUri.asIdentifier()
        // Stays null when servers merely decline, so the hint falls back to the generic
        // unknown-target text.
        var responseError: ResponseErrorException? = null

        for (configuration in configurations) {
            try {
                if (performInteractiveLanguageServerRename(
                        project = project,
                        configuration = configuration,
                        editor = editor,
                        editorOffset = editorOffset,
                        virtualFile = virtualFile,
                        documentIdentifier = documentIdentifier,
                    )
                ) {
                    return
                }
            } catch (error: ResponseErrorException) {
                // A ResponseErrorException that escapes a per-server call ends the search, and
                // later servers are not asked.
                responseError = error
                break
            }
        }

        // Hints must be shown on the EDT, so the coroutine switches dispatchers before reporting.
        withContext(Dispatchers.EDT) {
            showRenameFailure(editor, responseError)
        }
    }

    /**
     * Returns true when this server handled the position or the user cancelled, and false to let
     * the caller try the next server.
     */
    private suspend fun performInteractiveLanguageServerRename(
        project: Project,
        configuration: LanguageServerConfiguration<*>,
        editor: Editor,
        editorOffset: Int,
        virtualFile: VirtualFile,
        documentIdentifier: TextDocumentIdentifier,
    ): Boolean {
        val position = readAction {
            toDocumentPosition(configuration, editor.document, editorOffset)
        }

        val prepareRenameSupported = configuration.isSupported(virtualFile, ServerFeatures.TextDocument.prepareRename, null)
        // Without prepareRename support the result stays null, and getIdentifierText falls back to
        // the syntax-based identifier range.
        val prepareResult = if (prepareRenameSupported) {
            configuration.sendRequestAsync {
                textDocumentService.prepareRename(PrepareRenameParams(documentIdentifier, position))
            }
        } else {
            null
        }

        // A server that supports prepareRename but returns nothing cannot rename at this position
        if (prepareRenameSupported && prepareResult == null) {
            // A server that supports prepareRename but returns null has declared the position not
            // renamable, so the next server gets a chance.
            return false
        }

        // The text under the chosen range becomes both the dialog prompt argument and the
        // prefilled value; when no range is found, this server is skipped.
        val identifierText = readAction {
            getIdentifierText(editor, prepareResult, configuration, editorOffset)
        } ?: return false

        return withContext(Dispatchers.EDT) {
            // A cancelled dialog yields null. The method then returns true so that no other server
            // is asked and no failure hint appears.
            val newName = Messages.showInputDialog(project, LanguageServerMessageBundle.i18n("dialog.message.rename.new-name", identifierText),
                getPresentableText(), null, identifierText, null) ?: return@withContext true
            sendRenameRequest(
                configuration = configuration,
                identifier = documentIdentifier,
                position = position,
                newName = newName,
            )
        }
    }

    /**
     * Returns true when the server answered, whether or not it sent an edit. Returns false after
     * showing a notification for a read-only document or a server error. Cancellation is not
     * swallowed.
     */
    suspend fun sendRenameRequest(
        configuration: LanguageServerConfiguration<*>,
        identifier: TextDocumentIdentifier,
        position: Position,
        newName: String
    ): Boolean {

        try {
            val edit = configuration.sendRequestAsync {
                textDocumentService.rename(
                    RenameParams().also {
                        it.textDocument = identifier
                        it.position = position
                        it.newName = newName
                    }
                )
            }

            // A null WorkspaceEdit means the server had nothing to change. Nothing is written, yet
            // the call still counts as success.
            edit?.let {
                // Wrapping the edit in a write command action makes the whole multi-file change
                // one named, undoable command.
                writeCommandAction(configuration.project, RefactoringBundle.message(decode(-22003, -18878))) {
                    applyWorkspaceEdit(configuration, it)
                }
            }

            return true
        } catch (error: CancellationException) {
            throw error
        } catch (error: ReadOnlyModificationException) {
            showRenameError(
                configuration,
                LanguageServerMessageBundle.i18n(decode(-22012, -21612)),
                LanguageServerMessageBundle.i18n(decode(-22001, -7009)),
            )
            return false
        } catch (error: ResponseErrorException) {
            // The server message is HTML-escaped before going into the notification content. When
            // the server sent no message, a generic text without the error code is used.
            val notificationContent = if (error.responseError?.message != null) {
                LanguageServerMessageBundle.i18n(
                    decode(-22011, 24263),
                    error.responseError.code,
                    MarkupEscaping.escapeForHtml(error.responseError.message)
                )
            } else {
                LanguageServerMessageBundle.i18n(decode(-22005, -16347))
            }
            showRenameError(configuration, LanguageServerMessageBundle.i18n(decode(-22008, 18225)), notificationContent)
            return false
        }
    }

    /**
     * Returns true after starting the template for the first server that returns a non-empty set
     * of ranges; null or empty responses move on to the next server.
     */
    private suspend fun renameWithLinkedEditingRanges(
        project: Project,
        fileUri: DocumentUri,
        virtualFile: VirtualFile,
        editor: Editor,
        document: Document,
        fileOffset: Int,
    ): Boolean {
        val configurations = LanguageServerManager.getInstance(project).findServerConfigurations { supportsLinkedEditingRange(virtualFile, it) }

        for (configuration in configurations) {
            val position = readAction {
                toDocumentPosition(configuration, document, fileOffset)
            }
            val params = LinkedEditingRangeParams().also {
                it.textDocument = fileUri.asIdentifier()
                it.position = position
            }
            val linkedEditingRanges = configuration.sendRequestAsync {
                textDocumentService.linkedEditingRange(params)
            }

            // An empty ranges list is treated like no response, because there would be no name to
            // edit.
            if (linkedEditingRanges != null && linkedEditingRanges.ranges.isNotEmpty()) {
                // The text of the first linked range is the current name of the symbol
                val textRange = readAction {
                    linkedRangeToTextRange(configuration, document, linkedEditingRanges)
                }
                // The current name is the document text under the first range. For example, ranges
                // 10..13 and 40..43 over the text "foo" give currentName "foo".
                val currentName = textRange.subSequence(document.charsSequence).toString()
                // The target carries the server id and file URI rather than live objects, and
                // applyLinkedEditing resolves them again on the EDT.
                val target = LinkedEditingRangeTarget(
                    currentName,
                    DocumentUri.of(virtualFile),
                    fileOffset,
                    configuration.id,
                    linkedEditingRanges,
                )

                // Templates must be started on the EDT.
                withContext(Dispatchers.EDT) {
                    applyLinkedEditing(editor, target)
                }

                return true
            }
        }

        return false
    }

    private fun showRenameFailure(editor: Editor, error: ResponseErrorException?) {
        // Prefers the server's own error message when one was captured.
        val message = error?.responseError?.message ?: LanguageServerMessageBundle.i18n("notification.text.rename-target-unknown")
        HintManager.getInstance().showErrorHint(editor, message)
    }

    // Displays an error notification in the rename error group of the language server
    private fun showRenameError(configuration: LanguageServerConfiguration<*>, title: String, content: String) {
        // Each server's client customization supplies the rename-error message group, so the
        // notification appears under that server's settings.
        configuration
            .descriptor
            .clientCustomization
            .windowUserInterfaceSupport
            .getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError)
            .createNotification(title, content, NotificationType.ERROR)
            .notify(configuration.project)
    }

    /**
     * Builds an inline live template over the linked ranges. The first range is variable "name",
     * seeded with the current name, and always stops for typing. Each later range is a dependent
     * variable "nameN" that mirrors "name", so typing changes every occurrence together.
     */
    private fun applyLinkedEditing(editor: Editor, target: LinkedEditingRangeTarget) {
        val project = editor.project ?: return
        val file = target.uri.findFile()?.let { PsiManager.getInstance(project).findFile(it) } ?: return
        // The configuration is looked up again by id; if that server is no longer registered,
        // linked editing is silently abandoned.
        val configuration = LanguageServerManager.getInstance(project).serverConfigurations().find { it.id == target.configurationId } ?: return
        val builder = TemplateBuilderImpl(file)
        target.ranges.ranges.forEachIndexed { index, range ->
            val textRange = configuration.positionEncoding.rangeToTextRange(editor.document, range)
            if (index == 0) builder.replaceElement(file, textRange, "name", ConstantNode(target.currentName), true)
            else builder.replaceElement(file, textRange, "name$index", "name", false)
        }
        TemplateManager.getInstance(project).startTemplate(editor, builder.buildInlineTemplate())
    }

    /**
     * Holds a string table filled once at class initialisation, a parallel decode cache, and
     * stateless helpers for capability checks and position conversion.
     */
    companion object {

        // Masks applied by character position when unpacking the string table
        private val UNPACK_MASKS = intArrayOf(122, 126, 22, 80, 24, 119, 110)

        // Seeds chosen by the first character of an encoded string
        private val DECODE_SEEDS = intArrayOf(
            245, 0, 59, 31, 157, 220, 70, 154, 15, 141,
            215, 226, 174, 29, 75, 216, 51, 166, 79, 214,
            156, 133, 206, 167, 233, 162, 114, 71, 121, 234,
            109, 248, 204, 246, 189, 61, 4, 183, 182, 17,
            134, 223, 86, 247, 13, 213, 150, 224, 158, 254,
            84, 55, 152, 7, 11, 240, 74, 159, 66, 129,
            140, 203, 76, 252, 235, 14, 238, 244, 160, 38,
            155, 209, 111, 64, 127, 82, 100, 122, 185, 239,
            104, 25, 147, 201, 186, 177, 57, 45, 39, 132,
            135, 218, 207, 54, 199, 21, 230, 112, 251, 36,
            146, 26, 225, 255, 1, 241, 65, 110, 52, 24,
            58, 191, 196, 90, 232, 87, 81, 139, 42, 136,
            188, 35, 190, 19, 37, 250, 208, 179, 101, 178,
            123, 175, 91, 113, 145, 69, 222, 193, 92, 168,
            144, 149, 18, 44, 164, 49, 219, 128, 23, 72,
            27, 205, 143, 6, 171, 161, 97, 73, 78, 217,
            118, 200, 28, 165, 50, 253, 89, 30, 53, 231,
            107, 88, 83, 198, 5, 184, 102, 85, 40, 10,
            187, 63, 126, 148, 169, 211, 138, 108, 131, 221,
            105, 47, 124, 48, 33, 77, 67, 120, 34, 43,
            195, 94, 130, 170, 212, 242, 3, 68, 172, 22,
            192, 163, 176, 137, 98, 93, 103, 2, 236, 202,
            32, 153, 243, 181, 95, 8, 60, 142, 115, 249,
            96, 228, 237, 197, 20, 46, 119, 80, 194, 151,
            210, 125, 106, 99, 9, 16, 180, 62, 229, 41,
            173, 56, 117, 116, 227, 12,
        )

        /**
         * Both arrays share indices. decodedStrings fills lazily, one slot per entry the first
         * time decode requests it.
         */
        private val encodedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        init {
            // Twelve slots; the second unpack call continues at the index returned by the first.
            val strings = arrayOfNulls<String>(12)
            val count = unpackStrings(strings, 0, "", 47, 74)
            unpackStrings(strings, count, "", 26, 95)
            encodedStrings = strings
            decodedStrings = arrayOfNulls(12)
        }

        // Splits length-prefixed chunks of data into target, each chunk masked with key; returns the next free index
        private fun unpackStrings(target: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
            // Each chunk after the first is preceded by one character whose code is that chunk's
            // length, and firstLength gives the first chunk's length. For example, with
            // firstLength 2 and data "ab", a character of code 3, then "cde", the chunks are
            // data[0..2) and data[3..6). Every character is xored with key combined with a mask
            // that cycles every seven positions.
            var index = start
            var length = firstLength
            var position = -1
            if (data.isEmpty()) return index
            while (true) {
                // Position starts at -1 so this increment lands on 0 first, and later skips the
                // length character read below.
                position++
                val chars = data.substring(position, position + length).toCharArray()
                var i = 0
                do {
                    chars[i] = (chars[i].code xor (key xor UNPACK_MASKS[i % 7])).toChar()
                    i++
                } while (i < chars.size)
                // Interning makes equal decoded strings share one instance.
                target[index++] = String(chars).intern()
                position += length
                if (position >= data.length) {
                    return index
                }
                length = data[position].code
            }
        }

        // Decodes and caches the string table entry selected by id
        private fun decode(id: Int, key: Int): String {
            // The id is xored with a fixed constant and cut to 16 bits to pick the table slot.
            val index = (id xor 0xffffaa0c.toInt()) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]?.toCharArray() ?: return ""
                // The seed is chosen by the low byte of the entry's first, still-encoded
                // character.
                val seed = DECODE_SEEDS[chars[0].code and 0xff]
                // Even positions use the low byte of key minus the seed, wrapped into 0..255. For
                // example, a low byte of 10 with seed 245 gives -235, and adding 256 gives 21.
                var evenKey = (key and 0xff) - seed
                if (evenKey < 0) {
                    evenKey += 256
                }
                // Odd positions use the second byte of key, wrapped the same way.
                var oddKey = ((key and 0xffff) ushr 8) - seed
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // The key is rotated right by three bits within a byte and then xored with
                        // the just-decoded character, so each key depends on all earlier
                        // characters of the same parity. For example, 21 rotated gives 162.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Cached, so each slot is decoded once; later calls return the stored string.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }

        /**
         * A server is used only if both its capability and the client-side rename feature are
         * enabled for this file.
         */
        private fun supportsRename(file: VirtualFile, configuration: LanguageServerConfiguration<*>) =
            configuration.isSupported(file, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename)

        private fun supportsLinkedEditingRange(file: VirtualFile, configuration: LanguageServerConfiguration<*>): Boolean =
            configuration.isSupported(
                file,
                ServerFeatures.TextDocument.linkedEditingRange,
                ClientFeatures.TextDocument.linkedEditingRanges,
            )

        /**
         * LSP positions are line and character pairs whose character units depend on the
         * negotiated encoding, so conversion goes through the configuration.
         */
        private fun toDocumentPosition(configuration: LanguageServerConfiguration<*>, document: Document, offset: Int): Position =
            configuration.positionEncoding.offsetToPosition(document, offset)

        /**
         * Maps the three prepareRename reply shapes to a range: a plain Range, a result carrying a
         * range, or a default-behavior flag. A null reply or default behavior falls back to the
         * client's identifier search, and default behavior set to false yields null, which skips
         * the server.
         */
        private fun getIdentifierText(
            editor: Editor,
            prepareResult: Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>?,
            configuration: LanguageServerConfiguration<*>,
            editorOffset: Int,
        ): String? {
            val charSequence = editor.document.charsSequence
            val range = when {
                prepareResult == null ->
                    configuration.descriptor.clientCustomization.languageSyntaxSupport.findIdentifierRange(editor.document, editorOffset, null)
                prepareResult.isFirst ->
                    configuration.positionEncoding.rangeToTextRange(editor.document, prepareResult.first)
                prepareResult.isSecond ->
                    configuration.positionEncoding.rangeToTextRange(editor.document, prepareResult.second.range)
                prepareResult.isThird && prepareResult.third.isDefaultBehavior ->
                    configuration.descriptor.clientCustomization.languageSyntaxSupport.findIdentifierRange(editor.document, editorOffset, null)
                else -> null
            } ?: return null
            // The returned name is the document text under the range, for example "foo" for 10..13
            // when those characters read foo.
            return range.subSequence(charSequence).toString()
        }

        private fun applyWorkspaceEdit(configuration: LanguageServerConfiguration<*>, edit: WorkspaceEdit) {
            // Position encoding is passed so every text edit range in the workspace edit is mapped
            // to the right offsets.
            WriteCommandEditor.applyWorkspaceEdit(configuration.positionEncoding, edit)
        }

        /**
         * Only the first range is converted; the first range alone defines the current name.
         */
        private fun linkedRangeToTextRange(configuration: LanguageServerConfiguration<*>, document: Document, ranges: LinkedEditingRanges): TextRange =
            configuration.positionEncoding.rangeToTextRange(document, ranges.ranges.first())
    }
}
