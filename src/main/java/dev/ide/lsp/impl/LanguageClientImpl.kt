/*
 * Serves one project's side of a language-server session by answering server-to-client requests
 * and handling server notifications. The requests cover capability registration, workspace edits,
 * messages, documents, configuration and workspace folders; the notifications cover diagnostics,
 * progress, logs and refresh requests. setLanguageServer and setConfiguration fill two lateinit
 * fields that later calls read: some methods check them and log or return early, fireRefresh only
 * asserts, and dispatchToClient reads the server without a check. Work-done progress goes to a
 * WorkDoneProgressHandler, which can call back into cancelProgress, while partial results go to
 * the request session registered under their token. UI work switches to Dispatchers.EDT, listeners
 * are reached through project message-bus topics, and log texts come from the lazily filled
 * decodeString cache.
 */
package dev.ide.lsp.impl

import com.google.gson.JsonArray
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import dev.j_a.ide.lsp.WorkDoneProgressHandler
import dev.j_a.ide.lsp.ServerCapabilitiesStoreImpl
import dev.j_a.ide.lsp.api.IdeLanguageClient
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.adapters.SuspendLanguageClient
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp4j.RunSafely
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkDoneProgressReport
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import javax.swing.Icon

/**
 * IDE-side language client: tracks managed documents, server capabilities and work-done progress,
 * and handles the requests and notifications sent by the server.
 */
@Suppress("UnstableApiUsage")
internal open class LanguageClientImpl(
    val project: Project,
    val descriptor: LanguageServerDescriptor<*>,
    override val workDoneSequence: IntWorkDoneSequence,
    private val clientCapabilities: ClientCapabilities,
) : IdeLanguageClient, SuspendLanguageClient {

    /**
     * Updated only by registerCapabilities and unregisterCapabilities here, and public so that
     * code holding the client can read the dynamic registrations.
     */
    val serverCapabilitiesStore: ServerCapabilitiesStore =
        ServerCapabilitiesStoreImpl()

    /**
     * URIs of the documents this client tracks; CopyOnWriteArraySet lets isManaged read without
     * locking while manage and unmanage change it, and its add/remove results (false on a
     * duplicate or a missing entry) are returned unchanged.
     */
    private val managedUris = CopyOnWriteArraySet<DocumentUri>()
    /**
     * The handler receives cancelProgress as the callback it can invoke with a progress token,
     * which turns that token into a cancel request to the server.
     */
    private val progressHandler = WorkDoneProgressHandler(project, ::cancelProgress)
    /**
     * Must be set before any partial-result progress arrives, because dispatchToClient reads it
     * without an isInitialized check; cancelProgress does check it.
     */
    private lateinit var languageServer: LanguageServerInitializer<out LanguageServer>
    /**
     * Checked with isInitialized in applyWorkspaceEdit, publishDiagnostics, showMessage and
     * showMessageRequest, but only asserted in fireRefresh.
     */
    private lateinit var configuration: LanguageServerConfiguration<*>

    // --- Wiring ---

    internal fun setLanguageServer(s: LanguageServerInitializer<*>) {
        // Nothing prevents reassignment; the last call wins, and cancelProgress and
        // dispatchToClient use whichever server is current.
        languageServer = s
    }

    internal fun setConfiguration(c: LanguageServerConfiguration<*>) {
        configuration = c
    }

    /** Stops the tracked progress; failures are logged and not rethrown. */
    fun dispose() {
        try {
            progressHandler.dispose()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The logger is obtained for RunSafely's class rather than this class's LOG, so these
            // warnings appear under that category.
            Logger.getInstance(RunSafely.javaClass).warn(decodeString(16407, 7003), e)
        }
    }

    // --- Managed documents ---

    override fun isManaged(uri: DocumentUri): Boolean = uri in managedUris

    /**
     * Converts the file to its DocumentUri first; returns false when that URI is already tracked.
     */
    override fun manage(file: VirtualFile): Boolean = managedUris.add(DocumentUri.of(file))

    override fun unmanage(uri: DocumentUri): Boolean {
        val removed = managedUris.remove(uri)
        // An unknown URI is reported as an error with the URI appended, but the call still returns
        // false instead of throwing.
        if (!removed) LOG.error(decodeString(16391, -26616) + uri)
        return removed
    }

    // --- Progress plumbing ---

    override fun handleProgressToken(token: Either<String, Int>) {
        LOG.debug(decodeString(16396, 19725) + token)
        // The token is either a string (left) or an integer (right), as LSP allows both forms.
        progressHandler.manageProgressToken(token)
    }

    // --- Server-to-client requests and notifications ---

    override suspend fun registerCapabilities(params: RegistrationParams) {
        // Registrations are passed to the store one by one in the order the server listed them.
        params.registrations.forEach { serverCapabilitiesStore.register(it) }
    }

    override suspend fun unregisterCapabilities(params: UnregistrationParams) {
        params.unregisterations.forEach { serverCapabilitiesStore.unregister(it) }
    }

    override suspend fun applyWorkspaceEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse {
        // Without the configuration the position encoding needed to convert the edit is unknown,
        // so the edit is refused with applied=false rather than applied with wrong offsets.
        if (!::configuration.isInitialized) {
            LOG.error(decodeString(16399, -30148))
            return ApplyWorkspaceEditResponse(false)
        }

        // The server's label is preferred; when it is null a localized default from the message
        // bundle names the undoable command.
        val label = params.label
            ?: LanguageServerMessageBundle.i18n(decodeString(16397, -3926))

        // The whole edit runs as one write command, so it can be undone in a single step;
        // positions are converted using the configured encoding.
        writeCommandAction(project, label) {
            WriteCommandEditor.applyWorkspaceEdit(configuration.positionEncoding, params.edit)
        }

        // Commits every document on the EDT before replying, so the PSI matches the edited text;
        // the reply is always true once the write returns, and an exception from the write
        // propagates instead of yielding false.
        withContext(Dispatchers.EDT) { PsiDocumentManager.getInstance(project).commitAllDocuments() }

        return ApplyWorkspaceEditResponse(true)
    }

    /** Telemetry events are ignored. */
    override fun telemetryEvent(notification: Any) = Unit

    /** Passes pushed diagnostics to the listeners and requests an editor refresh for the document. */
    override suspend fun publishDiagnostics(params: PublishDiagnosticsParams) {
        // Diagnostics that arrive before the configuration is set are dropped after logging an
        // error.
        if (!::configuration.isInitialized) {
            LOG.error(decodeString(16393, 29803))
            return
        }

        // Each call on a sync publisher reaches all subscribers before returning, so every
        // listener sees receivedPushDiagnostics before any listener sees
        // afterReceivedPushDiagnostics.
        project.messageBus
            .syncPublisher(LanguageServerPushDiagnosticsListener.TOPIC)
            .apply {
                receivedPushDiagnostics(configuration, params)
                afterReceivedPushDiagnostics(configuration, params)
            }

        // Unlike the server refresh requests below, this refresh carries the diagnosed document's
        // URI so listeners can limit the refresh to it.
        fireRefresh(
            reason = EditorRefreshReason.TextDocumentPushDiagnostics,
            serverInitiatedUri = DocumentUri.of(params.uri)
        )
    }

    /** Shows a server message unless the window customization suppresses it. */
    override suspend fun showMessage(params: MessageParams) {
        // Logged before the suppression check, so suppressed messages still reach the debug log.
        descriptor.serverSupport.logger.debug(
            decodeString(16394, 753) + params.type + decodeString(16388, -10161) + params.message
        )

        val customization = descriptor.clientCustomization.windowUserInterfaceSupport
        // The descriptor's customization chooses the display type from the params; Suppressed
        // stops here without any UI.
        val messageType = customization.getMessageType(params)

        if (messageType == ClientWindowUserInterfaceSupport.MessageDisplayType.Suppressed) {
            return
        }

        // The dialog owner is the server's reported name when the configuration is set and that
        // name is non-null; otherwise a localized default.
        val owner = (if (::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decodeString(16384, -27099))

        withContext(Dispatchers.EDT) {
            showMessage(params, messageType, customization, owner)
        }
    }

    override suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem? {
        // In unit-test mode no dialog is shown and null is returned, which tells the server that
        // no action was chosen.
        if (ApplicationManager.getApplication().isUnitTestMode) return null

        val owner = (if (::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decodeString(16402, -19737))

        return withContext(Dispatchers.EDT) {
            // A null action list is treated as empty, so the dialog gets no buttons and the lookup
            // below returns null.
            val actions = params.actions.orEmpty()
            val choice = Messages.showDialog(
                project,
                params.message,
                owner,
                actions.map { it.title }.toTypedArray(),
                0,
                messageIcon(params.type)
            )
            // showDialog returns the pressed button's index, or -1 when the dialog is closed; with
            // actions [A, B], pressing B gives 1 and returns B, closing gives -1 and returns null.
            actions.getOrNull(choice)
        }
    }

    override suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult {
        return withContext(Dispatchers.EDT) {
            // Inside withContext the plain this is the coroutine scope, so the label is needed to
            // pass this client to the showDocument overload.
            showDocument(params, this@LanguageClientImpl)
        }
    }

    override suspend fun logMessage(params: MessageParams) {
        // Log messages are never shown in the UI; they use the same type-then-message format as
        // showMessage.
        descriptor.serverSupport.logger.debug(
            decodeString(16394, 753) + params.type + decodeString(16388, -10161) + params.message
        )
    }

    override suspend fun getWorkspaceFolders(): List<WorkspaceFolder> {
        // Each folder the descriptor finds for the project is converted to an lsp4j
        // WorkspaceFolder, keeping its order.
        return descriptor.workspaceFolders
            .findWorkspaceFolders(project)
            .map { WorkspaceFolderMapper.toWorkspaceFolder(it) }
    }

    override suspend fun getConfiguration(params: ConfigurationParams): List<Any> {
        // One value per requested item in the same order, since LSP matches the result array to
        // the items by position.
        return params.items
            .map { descriptor.clientConfiguration.getConfigurationValue(it) }
    }

    override suspend fun createWorkDoneProgress(params: WorkDoneProgressCreateParams) {
        // requireFeature only logs, so the progress is created even when the capability was not
        // announced.
        requireFeature(ClientFeatures.Window.workDoneProgressCreate)

        progressHandler.createProgress(params.token)
    }

    override fun notifyProgress(params: ProgressParams) {
        // In lsp4j the left side holds a work-done notification and the right side holds a raw
        // partial-result value.
        if (params.value.isLeft) {
            // Work-done progress
            requireFeature(ClientFeatures.Window.workDoneProgressCreate)
            // A missing token throws IllegalArgumentException with this message rather than
            // creating untracked progress.
            val token = requireNotNull(params.token) {
                decodeString(16385, -4698)
            }
            // cancellable == true maps a null flag to false; notification kinds other than begin,
            // report and end are ignored.
            when (val p = params.value.left) {
                is WorkDoneProgressBegin -> progressHandler.beginProgress(
                    token,
                    p.title,
                    p.message,
                    p.cancellable == true,
                    p.percentage
                )

                is WorkDoneProgressReport -> progressHandler.reportProgress(
                    token,
                    p.message,
                    p.cancellable == true,
                    p.percentage
                )

                is WorkDoneProgressEnd -> progressHandler.endProgress(
                    token,
                    p.message
                )

                else -> {}
            }

            // Returning here keeps a work-done value from also reaching the partial-result branch.
            return
        }

        // Partial results
        if (params.value.isRight) {
            // Partial results also need a token, because the token selects the request session
            // that receives them.
            val token = requireNotNull(params.token) {
                decodeString(16398, -27414)
            }

            dispatchToClient(token, params.value.right)
        }
    }

    override fun logTrace(params: LogTraceParams) {
        // The verbose text is appended after a newline only when the server sent it.
        descriptor.serverSupport.logger.debug(params.message + (params.verbose?.let { "\n" + it } ?: ""))
    }

    // --- Refresh requests, each fires an editor refresh ---

    override suspend fun refreshSemanticTokens() =
        fireRefresh(EditorRefreshReason.SemanticTokens)

    /**
     * These refresh requests carry no document URI, so listeners get null for serverInitiatedUri
     * and must decide what to refresh.
     */
    override suspend fun refreshCodeLenses() =
        fireRefresh(EditorRefreshReason.CodeLenses)

    override suspend fun refreshInlayHints() =
        fireRefresh(EditorRefreshReason.InlayHints)

    override suspend fun refreshInlayValues() =
        fireRefresh(EditorRefreshReason.InlayValues)

    override suspend fun refreshWorkspaceDiagnostics() =
        fireRefresh(EditorRefreshReason.WorkspaceDiagnostics)

    // --- Internals ---

    /** Logs an error when the client did not announce [feature] in its capabilities. */
    private fun requireFeature(feature: ClientFeature) {
        // Only logs; the caller continues whether or not the feature was announced.
        if (!clientCapabilities.contains(feature)) {
            LOG.error(decodeString(16395, 31557) + feature)
        }
    }

    private fun fireRefresh(
        reason: EditorRefreshReason,
        serverInitiatedUri: DocumentUri? = null,
    ) {
        // The assert runs only when JVM assertions are enabled; otherwise a missing configuration
        // surfaces as UninitializedPropertyAccessException on the next line.
        assert(::configuration.isInitialized) { decodeString(16403, 21425) }

        // Same two-phase dispatch as for diagnostics: refreshRequested reaches all listeners
        // before any afterRefreshRequested.
        project.messageBus
            .syncPublisher(LanguageServerRefreshListener.TOPIC)
            .apply {
                refreshRequested(configuration, reason, serverInitiatedUri)
                afterRefreshRequested(configuration, reason, serverInitiatedUri)
            }
    }

    /**
     * Routes a partial-result `$/progress` value to the request registered for [token].
     * A missing or empty [JsonArray] value is passed on as an empty result.
     */
    private fun dispatchToClient(token: Either<String, Int>, value: Any?) {
        // Partial-result sessions are looked up by the same token the server put in the progress
        // params.
        val session = languageServer.partialResultRequests[token]
        if (session == null) {
            // The check avoids building the debug string when debug logging is off; a value
            // without a session is dropped.
            if (LOG.isDebugEnabled) {
                LOG.debug(decodeString(16390, 18701) + token)
            }
            return
        }

        // Null, or a JsonArray with no elements, counts as an empty result; both handlers are
        // launched in the session's own scope, so this method returns without waiting for them.
        if (value == null || (value is JsonArray && value.isEmpty())) {
            LOG.debug(decodeString(16400, -10032) + token)
            session.coroutineScope.launch {
                session.acceptEmptyResult()
            }
            return
        }

        // With assertions disabled a non-array value reaches the cast below and throws
        // ClassCastException; the cast also lets value be used as a JsonArray inside the launch.
        assert(value is JsonArray) { decodeString(16389, 11977) }
        value as JsonArray
        session.coroutineScope.launch {
            session.acceptPartialResult(value)
        }
    }

    /** Asks the server to cancel the work-done progress of [token]. */
    private fun cancelProgress(token: Either<String, Int>) {
        // Before the server is wired there is nobody to notify, so the cancel is only logged.
        if (!::languageServer.isInitialized) {
            LOG.warn(decodeString(16392, 22037) + token)
            return
        }
        // The request is launched in the server's scope because this callback is a plain function;
        // the cancel is sent without waiting for any reply.
        languageServer.coroutineScope.launch {
            languageServer.server.cancelProgress(WorkDoneProgressCancelParams(token))
        }
    }

    companion object {
        /**
         * Both arrays hold 21 slots addressed by decodeString: encodedStrings is filled once by
         * the init block below, decodedStrings caches each slot on first use.
         */
        private val encodedStrings = arrayOfNulls<String>(21)
        private val decodedStrings = arrayOfNulls<String>(21)

        init {
            // Unpacks the two length-prefixed string blobs into encodedStrings
            var count = 0
            var packed = ""
            var packedLength = "".length
            // The first chunk's length is given by this character's code; every later length is
            // read from the packed text itself.
            var chunkLength = 'l'.code
            var index = -1
            var key = 106
            var lastBlob = false
            while (true) {
                // index starts at -1, so this step puts it at 0 for a new blob and, after a chunk,
                // moves it past the length character that was just read.
                index++
                if (packed.isEmpty()) break
                val chunk = packed.substring(index, index + chunkLength).toCharArray()
                for (j in chunk.indices) {
                    // The mask cycles every 7 positions and is combined with the current blob's
                    // key, so the same character decodes differently at different positions.
                    val mask = when (j % 7) {
                        0 -> 73
                        1 -> 31
                        2 -> 44
                        3 -> 24
                        4 -> 45
                        5 -> 80
                        else -> 117
                    }
                    chunk[j] = (chunk[j].code xor (key xor mask)).toChar()
                }
                // Chunks are stored in the order they are read, so their order in the packed text
                // determines the slot each one occupies.
                encodedStrings[count++] = String(chunk).intern()
                index += chunkLength
                if (index < packedLength) {
                    // The character right after a chunk gives the next chunk's length as its char
                    // code.
                    chunkLength = packed[index].code
                    continue
                }
                // After the second blob the loop ends; otherwise it resets index, length and key
                // for that blob.
                if (lastBlob) break
                packed = ""
                packedLength = "".length
                chunkLength = 'E'.code
                index = -1
                key = 7
                lastBlob = true
            }
        }

        /**
         * Companion initializers run in textual order, so this must stay after the init block: the
         * logger name comes from decodeString, which needs encodedStrings filled.
         */
        private val LOG = Logger.getInstance(decodeString(16401, -1107))

        @JvmStatic
        private fun messageIcon(type: MessageType): Icon = when (type) {
            MessageType.Error -> Messages.getErrorIcon()
            MessageType.Warning -> Messages.getWarningIcon()
            else -> Messages.getInformationIcon()
        }

        private fun decodeString(id: Int, key: Int): String {
            // XOR with 0x4003 turns an id into a slot, e.g. 16384 gives 3 and 16407 gives 20; an
            // id outside the 0..20 range would throw ArrayIndexOutOfBoundsException.
            val slot = (id xor 0x4003) and 0xffff
            // Once a slot is cached, later calls return it regardless of the key passed, so only
            // the first key used for a slot matters.
            if (decodedStrings[slot] == null) {
                // When the slot has no encoded entry the method returns at once and caches
                // nothing.
                val chars = encodedStrings[slot]?.toCharArray() ?: return ""
                // The seed is chosen by the low 8 bits of the first character before any character
                // is changed.
                val seed = when (chars[0].code and 0xff) {
                    0 -> 136; 1 -> 205; 2 -> 34; 3 -> 192; 4 -> 93; 5 -> 15; 6 -> 239; 7 -> 14
                    8 -> 73; 9 -> 206; 10 -> 198; 11 -> 128; 12 -> 107; 13 -> 170; 14 -> 40; 15 -> 245
                    16 -> 159; 17 -> 67; 18 -> 180; 19 -> 142; 20 -> 69; 21 -> 241; 22 -> 82; 23 -> 36
                    24 -> 254; 25 -> 56; 26 -> 59; 27 -> 157; 28 -> 84; 29 -> 39; 30 -> 203; 31 -> 106
                    32 -> 231; 33 -> 26; 34 -> 165; 35 -> 55; 36 -> 4; 37 -> 139; 38 -> 114; 39 -> 255
                    40 -> 102; 41 -> 140; 42 -> 154; 43 -> 2; 44 -> 16; 45 -> 89; 46 -> 149; 47 -> 156
                    48 -> 110; 49 -> 212; 50 -> 168; 51 -> 97; 52 -> 219; 53 -> 244; 54 -> 217; 55 -> 24
                    56 -> 41; 57 -> 88; 58 -> 167; 59 -> 145; 60 -> 185; 61 -> 164; 62 -> 236; 63 -> 54
                    64 -> 53; 65 -> 9; 66 -> 71; 67 -> 234; 68 -> 126; 69 -> 52; 70 -> 6; 71 -> 226
                    72 -> 232; 73 -> 118; 74 -> 122; 75 -> 74; 76 -> 111; 77 -> 188; 78 -> 113; 79 -> 225
                    80 -> 99; 81 -> 221; 82 -> 51; 83 -> 129; 84 -> 11; 85 -> 237; 86 -> 5; 87 -> 178
                    88 -> 30; 89 -> 240; 90 -> 194; 91 -> 32; 92 -> 218; 93 -> 223; 94 -> 17; 95 -> 174
                    96 -> 103; 97 -> 228; 98 -> 68; 99 -> 42; 100 -> 187; 101 -> 134; 102 -> 191; 103 -> 48
                    104 -> 133; 105 -> 152; 106 -> 243; 107 -> 125; 108 -> 80; 109 -> 115; 110 -> 220; 111 -> 147
                    112 -> 70; 113 -> 184; 114 -> 193; 115 -> 25; 116 -> 35; 117 -> 123; 118 -> 57; 119 -> 138
                    120 -> 213; 121 -> 197; 122 -> 117; 123 -> 143; 124 -> 151; 125 -> 216; 126 -> 0; 127 -> 172
                    128 -> 208; 129 -> 98; 130 -> 175; 131 -> 33; 132 -> 131; 133 -> 90; 134 -> 181; 135 -> 235
                    136 -> 72; 137 -> 100; 138 -> 148; 139 -> 141; 140 -> 78; 141 -> 202; 142 -> 127; 143 -> 233
                    144 -> 47; 145 -> 224; 146 -> 249; 147 -> 77; 148 -> 28; 149 -> 29; 150 -> 64; 151 -> 86
                    152 -> 209; 153 -> 166; 154 -> 135; 155 -> 43; 156 -> 45; 157 -> 61; 158 -> 204; 159 -> 179
                    160 -> 248; 161 -> 37; 162 -> 162; 163 -> 104; 164 -> 200; 165 -> 177; 166 -> 230; 167 -> 207
                    168 -> 91; 169 -> 79; 170 -> 160; 171 -> 105; 172 -> 38; 173 -> 23; 174 -> 112; 175 -> 63
                    176 -> 65; 177 -> 211; 178 -> 130; 179 -> 62; 180 -> 81; 181 -> 50; 182 -> 124; 183 -> 144
                    184 -> 18; 185 -> 20; 186 -> 215; 187 -> 120; 188 -> 247; 189 -> 44; 190 -> 186; 191 -> 7
                    192 -> 22; 193 -> 196; 194 -> 75; 195 -> 176; 196 -> 210; 197 -> 49; 198 -> 31; 199 -> 252
                    200 -> 146; 201 -> 150; 202 -> 21; 203 -> 27; 204 -> 171; 205 -> 227; 206 -> 189; 207 -> 242
                    208 -> 214; 209 -> 163; 210 -> 116; 211 -> 119; 212 -> 190; 213 -> 58; 214 -> 183; 215 -> 101
                    216 -> 92; 217 -> 85; 218 -> 153; 219 -> 253; 220 -> 8; 221 -> 182; 222 -> 1; 223 -> 238
                    224 -> 222; 225 -> 158; 226 -> 12; 227 -> 195; 228 -> 19; 229 -> 199; 230 -> 87; 231 -> 13
                    232 -> 250; 233 -> 121; 234 -> 83; 235 -> 155; 236 -> 229; 237 -> 132; 238 -> 108; 239 -> 173
                    240 -> 137; 241 -> 169; 242 -> 96; 243 -> 95; 244 -> 109; 245 -> 60; 246 -> 66; 247 -> 161
                    248 -> 10; 249 -> 76; 250 -> 201; 251 -> 46; 252 -> 251; 253 -> 3; 254 -> 94
                    else -> 246
                }
                // The even-position mask starts as the key's low byte minus the seed, wrapped into
                // 0..255; e.g. key 753 has low byte 241, so a seed of 250 gives -9 + 256 = 247.
                var evenMask = (key and 0xff) - seed
                if (evenMask < 0) {
                    evenMask += 256
                }
                // The odd-position mask comes the same way from bits 8 to 15 of the key.
                var oddMask = ((key and 0xffff) ushr 8) - seed
                if (oddMask < 0) {
                    oddMask += 256
                }
                // Even and odd positions use separate masks; after each use a mask is rotated
                // right by 3 within 8 bits and XORed with the newly decoded character, so every
                // character depends on the ones before it and decoding must run from the start.
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenMask).toChar()
                        evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddMask).toChar()
                        oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // The result is interned and cached so later calls skip decoding.
                decodedStrings[slot] = String(chars).intern()
            }
            // Non-null here because the slot was either already cached or assigned just above.
            return decodedStrings[slot]!!
        }
    }
}
