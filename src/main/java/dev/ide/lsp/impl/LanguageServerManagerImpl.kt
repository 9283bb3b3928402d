/*
 * Runs language server processes for a project and keeps their state in a list of ServerHandles
 * that only grows. start adds a handle and calls startServer. startServer launches the process in
 * the project's base path and initializes it while watching for the process to exit. It then
 * stores the server's capabilities, sends initialized and the settings, and only then marks the
 * handle as running and gives it a record. restart shuts down the running servers of the given
 * configurations and starts the same handles again. shutdown clears running and record of every
 * running server. A listener registered at construction stores each diagnostics push in the
 * ServerRecord that received it.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.ClientInfo
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.services.LanguageServer
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Starts, restarts and shuts down the language servers of a project, each as a process spoken to
 * over its standard streams; every change of state reaches `LanguageServerManagerListener.TOPIC`.
 */
class LanguageServerManagerImpl(val project: Project) : LanguageServerManager {
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the scope or the other
     * children. This scope is handed to every server's initializer.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Handles are appended and never removed, so the index of a handle stays the same for its log
     * messages. Each iteration works on a snapshot of the list.
     */
    private val servers = CopyOnWriteArrayList<ServerHandle>()
    /**
     * One capabilities object serves all servers: it is sent in every initialize and checked by
     * ServerRecord.isSupported.
     */
    private val clientCapabilities = LspClientCapabilities.createClientCapabilities()

    init {
        project.messageBus.connect().subscribe(
            LanguageServerPushDiagnosticsListener.TOPIC,
            object : LanguageServerPushDiagnosticsListener {
                // Each push replaces the whole list for its document, and an empty push clears it;
                // configurations that are not ServerRecords are ignored.
                override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
                    (configuration as? ServerRecord)?.diagnostics?.put(DocumentUri.of(params.uri), params.diagnostics)
                }
            },
        )
    }

    /**
     * Only handles that finished starting and were not shut down have a record, so servers that
     * failed or stopped are not listed.
     */
    override fun serverConfigurations(): List<LanguageServerConfiguration<*>> = servers.mapNotNull { it.record }

    /** Starts a server for [descriptor]; its configuration, or null when it failed to start. */
    suspend fun start(descriptor: LanguageServerDescriptor<*>): LanguageServerConfiguration<*>? {
        // The handle joins the list before it starts. If the start fails, its record stays null
        // and start returns null.
        val server = ServerHandle(descriptor).also { servers += it }
        ServerStartLambda(this, server, servers.indexOf(server))()
        return server.record
    }

    /** Shuts the servers of [configurations] down and starts them again. */
    suspend fun restart(configurations: List<LanguageServerConfiguration<*>> = serverConfigurations()) {
        // Handles are matched by the identity of their record. A handle that never started has no
        // record, so it is never restarted.
        val restarting = servers.filter { server -> configurations.any { it === server.record } }
        ServerRestartLambda(this, restarting.mapNotNull { it.running })()
        // The same handles are started again and their attempt counter continues, so the first
        // restart of a server that started once runs as attempt 2.
        restarting.forEach { ServerStartLambda(this, it, servers.indexOf(it))() }
    }

    /** Shuts every running server down. */
    suspend fun shutdown() {
        ServerShutdownLambda(this, servers.mapNotNull { it.running })()
    }

    internal suspend fun startServer(server: ServerHandle, descriptor: LanguageServerDescriptor<*>, serverIndex: Int) {
        // Counts every attempt of this handle, failed ones included; the count goes to the log and
        // to the notifiers.
        val attempt = ++server.attempts
        var process: Process? = null
        try {
            // The working directory is the project's base path. The server's stderr is inherited,
            // and its stdout and stdin become the initializer's input and output.
            process = ProcessBuilder(descriptor.commandLine)
                .directory(File(project.basePath))
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start()
            val client = LanguageClientImpl(project, descriptor, IntWorkDoneSequence(), clientCapabilities)
            val initializer = LanguageServerInitializer<LanguageServer>(
                descriptor.serverInterface, client, process.inputStream, process.outputStream, coroutineScope,
            )
            client.setLanguageServer(initializer)
            val handle = LanguageServerHandle(descriptor, process, client, initializer)
            // Races initialize against the process: if the process exits first, the child throws
            // IOException, which cancels the scope and fails initialize. On success the watcher is
            // cancelled, because otherwise coroutineScope would wait until the process exits.
            val result = coroutineScope {
                val exit = launch {
                    process.onExit().await()
                    throw IOException("The server exited with code ${process.exitValue()}")
                }
                InitializeCoroutine(initializer, initializeParams(descriptor)).run().also { exit.cancel() }
            }
            // Capabilities are stored before the record exists, so isSupported never sees a record
            // without them.
            client.serverCapabilitiesStore.staticCapabilities = result.capabilities
            val record = ServerRecord(project, handle, clientCapabilities, result)
            client.setConfiguration(record)
            // initialized completes the ready deferred and releases the requests waiting on the
            // suspending server; the settings follow as didChangeConfiguration.
            initializer.initialized()
            initializer.server.workspaceService.didChangeConfiguration(
                DidChangeConfigurationParams(descriptor.clientConfiguration.settings),
            )
            // running and record are set only after the handshake, so serverConfigurations never
            // lists a half-started server.
            server.running = handle
            server.record = record
            openDocuments(handle)
            ServerStateNotifier(attempt, this, record).run()
        } catch (e: CancellationException) {
            process?.destroy()
            throw e
        } catch (e: Exception) {
            process?.destroy()
            LOG.warn("Server #$serverIndex (${descriptor.id}) failed to start, attempt $attempt", e)
            ServerStartFailedNotifier(this, descriptor, attempt, e).run()
        }
    }

    internal suspend fun shutdownServers(handles: List<LanguageServerHandle<LanguageServer>>) {
        for (handle in handles) {
            try {
                // The shutdown request is awaited before the exit notification. A failure is only
                // logged, and the cleanup below still runs for this handle.
                handle.initializer.server.shutdown().await()
                handle.initializer.server.exit()
            } catch (e: Exception) {
                LOG.warn("Server ${handle.descriptor().id} failed to shut down", e)
            }
            // Waits up to EXIT_TIMEOUT_MS for the process to end; withTimeoutOrNull gives null
            // only on timeout, and then the process is destroyed.
            withTimeoutOrNull(EXIT_TIMEOUT_MS) { handle.process.onExit().await() } ?: handle.process.destroy()
            handle.client.dispose()
            // Clears every handle that runs this server, which drops it from serverConfigurations.
            servers.filter { it.running === handle }.forEach {
                it.running = null
                it.record = null
            }
            ServerTerminatedNotifier(this, handle).run()
        }
    }

    private fun initializeParams(descriptor: LanguageServerDescriptor<*>) = InitializeParams().apply {
        // The process id is narrowed to Int because InitializeParams takes an Integer.
        processId = ProcessHandle.current().pid().toInt()
        clientInfo = ClientInfo("dev.j_a.ide.lsp")
        rootUri = DocumentUri.of(project.baseDir).uri
        workspaceFolders = descriptor.workspaceFolders.findWorkspaceFolders(project).map(WorkspaceFolderMapper::toWorkspaceFolder)
        capabilities = clientCapabilities
    }

    /** Opens the files open in the editors that the server serves, as managed documents of its client. */
    private fun openDocuments(handle: LanguageServerHandle<LanguageServer>) {
        for (file in FileEditorManager.getInstance(project).openFiles) {
            // Skips files that the descriptor gives no language id and files without a document.
            // Each remaining file is sent whole at version 0, then handed to the client to manage.
            val languageId = handle.descriptor().languageId(file) ?: continue
            val text = FileDocumentManager.getInstance().getDocument(file)?.text ?: continue
            handle.initializer.server.textDocumentService.didOpen(
                DidOpenTextDocumentParams(TextDocumentItem(DocumentUri.of(file).uri, languageId, 0, text)),
            )
            handle.client.manage(file)
        }
    }

    private companion object {
        const val EXIT_TIMEOUT_MS = 5000L
        val LOG = Logger.getInstance(LanguageServerManagerImpl::class.java)
    }
}
