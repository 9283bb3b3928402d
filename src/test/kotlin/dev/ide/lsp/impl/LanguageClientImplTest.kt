/*
 * Tests the client side of a language-server connection against FakeServer, an lsp4j server that
 * runs in this process and is joined to the client by two pipes. Each test calls LanguageClient
 * methods through server.client, the lsp4j proxy back to the client under test. It then checks
 * what changed on the IDE side: documents, files, listeners, notifications, progress indicators,
 * editors or workspace configuration. The last tests call the client and PositionEncoding
 * directly. JUnit makes a new instance for each test, so each test gets its own temporary folder,
 * a.ts, server and client.
 */
package dev.ide.lsp.impl

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.intellij.notification.Notification
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.descriptor.ClientConfiguration
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayInputStream
import java.nio.channels.Channels
import java.nio.channels.Pipe
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** A server in this process that sends the client what a test asks for. */
class FakeServer : LanguageServer, TextDocumentService, WorkspaceService {
    /**
     * Set in the test's init block right after the launcher starts and before any request;
     * references pushes its partial results through it.
     */
    lateinit var client: LanguageClient
    /**
     * Completed by the first cancelProgress only; later cancels leave it unchanged, because
     * complete on a finished future has no effect.
     */
    val cancelled = CompletableFuture<WorkDoneProgressCancelParams>()
    /**
     * The arrays that references sends, in this order, as partial results before its final empty
     * answer.
     */
    var partialResults: List<JsonArray> = emptyList()

    /**
     * Empty capabilities, so any support a test sees can come only from dynamic registration.
     */
    override fun initialize(params: InitializeParams) = CompletableFuture.completedFuture(InitializeResult(ServerCapabilities()))
    override fun shutdown(): CompletableFuture<Any> = CompletableFuture.completedFuture(null)
    override fun exit() {}
    override fun getTextDocumentService() = this
    override fun getWorkspaceService() = this
    override fun cancelProgress(params: WorkDoneProgressCancelParams) {
        cancelled.complete(params)
    }
    override fun didOpen(params: DidOpenTextDocumentParams) {}
    override fun didChange(params: DidChangeTextDocumentParams) {}
    override fun didClose(params: DidCloseTextDocumentParams) {}
    override fun didSave(params: DidSaveTextDocumentParams) {}
    override fun didChangeConfiguration(params: DidChangeConfigurationParams) {}
    override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) {}

    /**
     * Each array goes out as a `$/progress` notification on the request's partialResultToken, so
     * the client must route it to the request that holds that token.
     */
    override fun references(params: ReferenceParams): CompletableFuture<List<Location>> {
        partialResults.forEach { client.notifyProgress(ProgressParams(params.partialResultToken, Either.forRight(it))) }
        return CompletableFuture.completedFuture(emptyList())
    }
}

class LanguageClientImplTest {
    private val folder = Files.createTempDirectory("client").toRealPath()
    private val project = Project("client", folder.toString())
    /**
     * Two lines; the edit, showDocument and reference tests count characters in this text.
     */
    private val file = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(folder.resolve("a.ts"), "let a = 1;\nlet b = a;\n"))!!
    /**
     * Maps the extensions ts and js to the language ids typescript and javascript, which document
     * selectors match against. The client configuration answers `workspace/configuration` by
     * dotted section: "fake.level" gives 3.
     */
    private val descriptor = LanguageServerDescriptor(
        "fake", emptyList(), LanguageServer::class.java, mapOf("ts" to "typescript", "js" to "javascript"),
        clientConfiguration = ClientConfiguration(JsonParser.parseString("""{"fake": {"level": 3}}""").asJsonObject),
    )
    private val server = FakeServer()
    /**
     * Gets its own IntWorkDoneSequence, so the work-done tokens it hands out start afresh in each
     * test.
     */
    private val client = LanguageClientImpl(project, descriptor, IntWorkDoneSequence(), LspClientCapabilities.createClientCapabilities())
    private val initializer: LanguageServerInitializer<LanguageServer>
    private val record: ServerRecord

    /**
     * Opens one pipe per direction: the server reads toServer and writes toClient, and the
     * initializer does the reverse. The order matters: the client needs its server before
     * initialize is sent, the record is built from the initialize result, and initialized is sent
     * only after the client holds its configuration. The handle gets a short-lived `true` process,
     * while the tests' messages travel over the pipes.
     */
    init {
        val toServer = Pipe.open()
        val toClient = Pipe.open()
        val launcher = Launcher.createLauncher(
            server, LanguageClient::class.java, Channels.newInputStream(toServer.source()), Channels.newOutputStream(toClient.sink()),
        )
        launcher.startListening()
        server.client = launcher.remoteProxy
        initializer = LanguageServerInitializer(
            LanguageServer::class.java, client, Channels.newInputStream(toClient.source()), Channels.newOutputStream(toServer.sink()),
            CoroutineScope(SupervisorJob() + Dispatchers.IO),
        )
        client.setLanguageServer(initializer)
        val result = runBlocking { initializer.initialize(InitializeParams()) }
        val handle = LanguageServerHandle(descriptor, ProcessBuilder("true").start(), client, initializer)
        record = ServerRecord(project, handle, LspClientCapabilities.createClientCapabilities(), result)
        client.setConfiguration(record)
        initializer.initialized()
    }

    /**
     * Caps every wait at 10 seconds, so a reply that never comes fails the test with a
     * TimeoutException instead of hanging it.
     */
    private fun <T> CompletableFuture<T>.wait(): T = get(10, TimeUnit.SECONDS)

    @Test
    fun clientCapabilitiesLoadWithEmptyStringTables() {
        // Builds the capabilities without a server and checks what they advertise for workspace
        // edits, prepare-rename and position encodings.
        val capabilities = LspClientCapabilities.createClientCapabilities()
        assertTrue(capabilities.workspace.applyEdit)
        assertTrue(capabilities.textDocument.rename.prepareSupport)
        assertEquals(listOf("", "", ""), capabilities.general.positionEncodings)
    }

    /**
     * a.ts maps to typescript, which the selector names; b.js maps to javascript, which it does
     * not.
     */
    @Test
    fun registrationsDecideSupportPerSelectedFile() {
        val other = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(folder.resolve("b.js"), ""))!!
        val options = JsonParser.parseString("""{"documentSelector": [{"language": "typescript"}], "prepareProvider": true}""")
        server.client.registerCapability(RegistrationParams(listOf(Registration("r", "textDocument/rename", options)))).wait()
        // prepareProvider true in the registration options turns on prepareRename as well as
        // rename.
        assertTrue(record.isSupported(file, ServerFeatures.TextDocument.prepareRename, null))
        assertFalse(record.isSupported(other, ServerFeatures.TextDocument.rename, null))
        // Code lenses were never registered, and initialize gave no capabilities.
        assertFalse(record.isSupported(file, ServerFeatures.TextDocument.codeLens, null))
        server.client.unregisterCapability(UnregistrationParams(listOf(Unregistration("r", "textDocument/rename")))).wait()
        // Once the registration with id "r" is removed, rename is unsupported again, even for
        // a.ts.
        assertFalse(record.isSupported(file, ServerFeatures.TextDocument.rename, null))
    }

    @Test
    fun applyEditChangesTheDocumentAtEveryRange() {
        // Both ranges cover the single character `a`: offset 4 of "let a = 1;" and offset 8 of
        // "let b = a;". Replacing each with x gives "let x = 1;\nlet b = x;\n".
        val edits = listOf(TextEdit(Range(Position(0, 4), Position(0, 5)), "x"), TextEdit(Range(Position(1, 8), Position(1, 9)), "x"))
        val response = server.client.applyEdit(ApplyWorkspaceEditParams(WorkspaceEdit(mapOf(DocumentUri.of(file).uri to edits)))).wait()
        assertTrue(response.isApplied)
        assertEquals("let x = 1;\nlet b = x;\n", FileDocumentManager.getInstance().getDocument(file)!!.text)
    }

    @Test
    fun applyEditCreatesRenamesAndDeletesFilesInTheServersOrder() {
        val uri = { name: String -> folder.resolve(name).toUri().toString() }
        Files.writeString(folder.resolve("old.ts"), "old")
        Files.writeString(folder.resolve("gone.ts"), "")
        val fill = TextDocumentEdit(VersionedTextDocumentIdentifier(uri("new.ts"), null), listOf(TextEdit(Range(Position(0, 0), Position(0, 0)), "new")))
        val changes = listOf<Either<TextDocumentEdit, ResourceOperation>>(
            Either.forRight(CreateFile(uri("new.ts"))), Either.forLeft(fill),
            Either.forRight(RenameFile(uri("old.ts"), uri("moved.ts"))), Either.forRight(DeleteFile(uri("gone.ts"))),
        )
        assertTrue(server.client.applyEdit(ApplyWorkspaceEditParams(WorkspaceEdit(changes))).wait().isApplied)
        assertEquals("new", FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByNioFile(folder.resolve("new.ts"))!!)!!.text)
        assertEquals("old", Files.readString(folder.resolve("moved.ts")))
        assertEquals(listOf("a.ts", "moved.ts", "new.ts"), project.baseDir.children.map { it.name })
    }

    @Test
    fun pushedDiagnosticsReachTheListenersAndRefreshTheDocument() {
        val received = CompletableFuture<PublishDiagnosticsParams>()
        val refreshed = CompletableFuture<Pair<EditorRefreshReason, DocumentUri?>>()
        project.messageBus.connect().subscribe(LanguageServerPushDiagnosticsListener.TOPIC, object : LanguageServerPushDiagnosticsListener {
            override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
                received.complete(params)
            }
        })
        project.messageBus.connect().subscribe(LanguageServerRefreshListener.TOPIC, object : LanguageServerRefreshListener {
            override fun refreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) {
                refreshed.complete(reason to uri)
            }
        })
        val uri = DocumentUri.of(file).uri
        server.client.publishDiagnostics(PublishDiagnosticsParams(uri, listOf(Diagnostic(Range(Position(0, 0), Position(0, 1)), "bad")))).also {
            assertEquals("bad", received.wait().diagnostics.single().message)
        }
        assertEquals(EditorRefreshReason.TextDocumentPushDiagnostics to DocumentUri.of(file), refreshed.wait())
    }

    @Test
    fun serverRefreshRequestsReachTheListenersWithTheirReasons() {
        val reasons = CopyOnWriteArrayList<EditorRefreshReason>()
        project.messageBus.connect().subscribe(LanguageServerRefreshListener.TOPIC, object : LanguageServerRefreshListener {
            override fun refreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) {
                reasons += reason
            }
        })
        with(server.client) {
            listOf(refreshSemanticTokens(), refreshCodeLenses(), refreshInlayHints(), refreshInlineValues(), refreshDiagnostics())
                .forEach { it.wait() }
        }
        assertEquals(listOf(EditorRefreshReason.SemanticTokens, EditorRefreshReason.CodeLenses, EditorRefreshReason.InlayHints,
            EditorRefreshReason.InlayValues, EditorRefreshReason.WorkspaceDiagnostics), reasons.sorted())
    }

    @Test
    fun messagesAreNotifiedUnlessTheCustomizationSuppressesThem() {
        server.client.showMessage(MessageParams(MessageType.Log, "quiet"))
        server.client.showMessage(MessageParams(MessageType.Warning, "loud"))
        Thread.sleep(500)
        assertEquals(listOf("loud"), Notification.shown.map { it.content }.filter { it == "loud" || it == "quiet" })
    }

    @Test
    fun messageRequestsAnswerTheChosenActionOutsideUnitTestMode() {
        val params = ShowMessageRequestParams(listOf(MessageActionItem("Yes"), MessageActionItem("No"))).apply {
            type = MessageType.Info
            message = "Go?"
        }
        assertNull(server.client.showMessageRequest(params).wait())
        val input = System.`in`
        try {
            System.setProperty("idea.is.unit.test", "false")
            System.setIn(ByteArrayInputStream("2\n".toByteArray()))
            assertEquals("No", server.client.showMessageRequest(params).wait().title)
        } finally {
            System.setProperty("idea.is.unit.test", "true")
            System.setIn(input)
        }
    }

    @Test
    fun showDocumentOpensTheFileAndSelectsTheRange() {
        val params = ShowDocumentParams(DocumentUri.of(file).uri).apply { selection = Range(Position(1, 4), Position(1, 5)) }
        assertTrue(server.client.showDocument(params).wait().isSuccess)
        assertEquals("b", FileEditorManager.getInstance(project).selectedTextEditor!!.selectionModel.selectedText)
        assertFalse(server.client.showDocument(ShowDocumentParams(folder.resolve("none.ts").toUri().toString())).wait().isSuccess)
    }

    @Test
    fun workspaceFoldersAndConfigurationComeFromTheDescriptor() {
        assertEquals(listOf(DocumentUri.of(project.baseDir).uri), server.client.workspaceFolders().wait().map { it.uri })
        val items = listOf(ConfigurationItem().apply { section = "fake.level" }, ConfigurationItem().apply { section = "none" })
        assertEquals(listOf(JsonPrimitive(3), com.google.gson.JsonNull.INSTANCE), server.client.configuration(ConfigurationParams(items)).wait())
    }

    @Test
    fun workDoneProgressIsShownAndItsCancelReachesTheServer() {
        val token = Either.forLeft<String, Int>("load")
        server.client.createProgress(WorkDoneProgressCreateParams(token)).wait()
        val begin = WorkDoneProgressBegin().apply { title = "Loading"; cancellable = true }
        server.client.notifyProgress(ProgressParams(token, Either.forLeft(begin)))
        Thread.sleep(300)
        val indicator = ProgressIndicatorBase.running.single { it.text == "Loading" }
        server.client.notifyProgress(ProgressParams(token, Either.forLeft(WorkDoneProgressReport().apply { percentage = 50 })))
        Thread.sleep(300)
        assertEquals(0.5, indicator.fraction)
        indicator.cancel()
        assertEquals(token, server.cancelled.wait().token)
        server.client.notifyProgress(ProgressParams(token, Either.forLeft(WorkDoneProgressEnd())))
        Thread.sleep(300)
        assertFalse(indicator in ProgressIndicatorBase.running)
    }

    @Test
    fun partialResultsReachTheRequestThatHoldsTheToken() = runBlocking {
        server.partialResults = listOf(JsonArray().apply { add(1); add(2) }, JsonArray(), JsonArray().apply { add(3) })
        val params = ReferenceParams(DocumentUri.of(file).asIdentifier(), Position(0, 4), ReferenceContext(true))
        val results = initializer.requestWithPartialResults(params) { initializer.server.textDocumentService.references(params).await() }
        assertEquals(listOf(JsonPrimitive(1), JsonPrimitive(2)), results.toList())
        assertEquals(Either.forRight<String, Int>(2), params.workDoneToken)
    }

    @Test
    fun managedDocumentsAreTrackedAndAnUnknownOneIsRefused() {
        assertTrue(client.manage(file))
        assertTrue(client.isManaged(DocumentUri.of(file)))
        assertTrue(client.unmanage(DocumentUri.of(file)))
        assertFalse(client.unmanage(DocumentUri.of(file)))
    }

    @Test
    fun positionsCountTheUnitsOfTheServersEncoding() {
        val document = com.intellij.openapi.editor.Document("é😀x\nab")
        assertEquals(Position(0, 6), PositionEncoding.UTF8.offsetToPosition(document, 3))
        assertEquals(3, PositionEncoding.UTF8.positionToOffset(document, Position(0, 6)))
        assertEquals(Position(0, 2), PositionEncoding.UTF32.offsetToPosition(document, 3))
        assertEquals(5, PositionEncoding.UTF16.positionToOffset(document, Position(1, 0)))
        assertEquals(4, PositionEncoding.UTF16.positionToOffset(document, Position(0, 99)))
    }
}
