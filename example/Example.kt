// The example does the IDE's part and no more: opens a folder as a project and a file in an editor,
// starts a language server through the library, prints what reaches the listener topics, runs one job.
package example

import com.google.gson.JsonParser
import com.intellij.codeInsight.hints.InlayHintsSinkImpl
import com.intellij.codeInsight.hints.NoSettings
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.ElementDescriptionLocation
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.usageView.UsageViewShortNameLocation
import com.intellij.usageView.UsageViewTypeLocation
import dev.ide.lsp.features.codeAction.LanguageServerPlaceholderIntention
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.descriptor.ClientConfiguration
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCustomization
import dev.j_a.ide.lsp.api.descriptor.customization.ClientFindUsagesSupport
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.references.usage.LanguageServerElementDescriptionProvider
import dev.j_a.ide.lsp.features.references.usage.LanguageServerUsageTargetElement
import dev.j_a.ide.lsp.features.rename.LanguageServerChoosingRenamer
import dev.lsp.features.codeLenses.CodeLensInlayHintsProvider
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.services.LanguageServer
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess

/** The settings that the example gives the server: the npm TypeScript server's code lenses. */
private const val SETTINGS = """{"typescript": {"referencesCodeLens": {"enabled": true, "showOnAllFunctions": true},
    "implementationsCodeLens": {"enabled": true}}}"""

/** The server's command line: `LSP_SERVER` (split at spaces), else the npm TypeScript server installed as README says. */
fun serverCommand(): List<String> = System.getenv("LSP_SERVER")?.split(' ')?.filter { it.isNotEmpty() }
    ?: listOf(Path.of("node_modules/.bin/typescript-language-server").toAbsolutePath().toString(), "--stdio")

/**
 * Builds the descriptor that the example starts. It takes id "typescript", the given command line
 * and the plain LSP4J server interface, plus a map from file extension to language id, a
 * find-usages customization and SETTINGS parsed into a JSON object. The default argument reads
 * LSP_SERVER again on every call.
 */
fun typeScriptDescriptor(command: List<String> = serverCommand()) = LanguageServerDescriptor(
    "typescript", command, LanguageServer::class.java,
    mapOf("ts" to "typescript", "tsx" to "typescriptreact", "js" to "javascript"),
    ClientCustomization(findUsagesSupport = object : ClientFindUsagesSupport() {
        // Gives a description only for the short-name location of a
        // LanguageServerUsageTargetElement, namely its name. Every other element or location gets
        // null.
        override fun getElementDescription(element: PsiElement, location: ElementDescriptionLocation) =
            (element as? LanguageServerUsageTargetElement)?.name?.takeIf { location == UsageViewShortNameLocation }
    }),
    ClientConfiguration(JsonParser.parseString(SETTINGS).asJsonObject),
)

/** Prints what reaches the listener topics of [project]; the diagnostics of a document complete [diagnostics]. */
fun printEvents(project: Project, diagnostics: MutableMap<DocumentUri, CompletableDeferred<PublishDiagnosticsParams>>) {
    // The connection is never disconnected, so its subscriptions last until main ends the process.
    val connection = project.messageBus.connect()
    connection.subscribe(LanguageServerManagerListener.TOPIC, object : LanguageServerManagerListener {
        override fun serverStarted(configuration: LanguageServerConfiguration<*>) = println("[event] started ${configuration.id}")
        override fun serverRestarted(configuration: LanguageServerConfiguration<*>) = println("[event] restarted ${configuration.id}")
        // attemptCount counts every attempt of the same server, so a failure during a restart can
        // show attempt 2 or more.
        override fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, attemptCount: Int, error: Throwable) =
            println("[event] start failed ${descriptor.id}, attempt $attemptCount: $error")
        override fun serverTerminated(descriptor: LanguageServerDescriptor<*>) = println("[event] terminated ${descriptor.id}")
    })
    connection.subscribe(LanguageServerPushDiagnosticsListener.TOPIC, object : LanguageServerPushDiagnosticsListener {
        override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
            println("[diagnostics] ${params.uri}: " + params.diagnostics.joinToString { "${it.range.start.line + 1}: ${it.message}" })
            // computeIfAbsent lets either side come first. If main is already waiting, its
            // deferred is completed; otherwise one is created already completed, and a later await
            // returns at once. A later push's complete returns false, so only the first push per
            // document is kept.
            diagnostics.computeIfAbsent(DocumentUri.of(params.uri)) { CompletableDeferred() }.complete(params)
        }
    })
    connection.subscribe(LanguageServerRefreshListener.TOPIC, object : LanguageServerRefreshListener {
        // A refresh that names no document prints an empty string after the reason.
        override fun refreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) =
            println("[refresh] $reason ${uri ?: ""}")
    })
}

/** Arguments: job (start, restart, rename, lenses, actions, describe), project folder, file, caret line:column. */
fun main(args: Array<String>) {
    // Needs three arguments; the caret argument is optional. The exit codes are 2 for bad usage, 1
    // when the server does not start and 0 otherwise.
    if (args.size < 3) {
        System.err.println("usage: <start|restart|rename|lenses|actions|describe> <folder> <file> [line:column]")
        exitProcess(2)
    }
    // Destructuring takes the first three arguments; anything after the fourth is ignored.
    val (job, folder, path) = args
    // The project is named after the folder's last path element and based at its absolute,
    // normalized path, so "work/../proj" becomes "proj".
    val project = Project(Path.of(folder).fileName.toString(), Path.of(folder).toAbsolutePath().normalize().toString())
    // The diagnostics listener and main's wait both call computeIfAbsent on this map, and the
    // concurrent map does that atomically.
    val diagnostics = java.util.concurrent.ConcurrentHashMap<DocumentUri, CompletableDeferred<PublishDiagnosticsParams>>()
    // Subscribes before the server starts, so neither its start event nor its first diagnostics
    // can be missed.
    printEvents(project, diagnostics)
    val file = LocalFileSystem.getInstance().findFileByNioFile(Path.of(path).toAbsolutePath()) ?: error("No file $path")
    val document = FileDocumentManager.getInstance().getDocument(file)!!
    val (line, column) = (args.getOrNull(3) ?: "1:1").split(':').map { it.toInt() - 1 }
    // Blocks main until the editor is open on the event thread. The caret offset is the line's
    // start plus the column, so column 4 on a line starting at 120 gives 124. The file is opened
    // before the server starts, so it is among the open files the manager sends with didOpen.
    val editor = runBlocking(Dispatchers.EDT) {
        FileEditorManager.getInstance(project)
            .openTextEditor(OpenFileDescriptor(project, file, document.getLineStartOffset(line) + column), true)!!
    }
    val psiFile = PsiManager.getInstance(project).findFile(file)!!
    val manager = LanguageServerManager.getInstance(project)
    runBlocking {
        // start returns null when the server failed to start; exitProcess returns Nothing, so
        // configuration is non-null from here on.
        val configuration = manager.start(typeScriptDescriptor()) ?: exitProcess(1)
        println("server: " + (configuration.serverInfo?.let { "${it.name} ${it.version ?: ""}" } ?: "${configuration.id} (its initialize result names no server)"))
        // Waits up to 30 seconds for the first diagnostics of the opened file. On timeout
        // withTimeoutOrNull gives null, and the job runs anyway.
        withTimeoutOrNull(30_000) { diagnostics.computeIfAbsent(DocumentUri.of(file)) { CompletableDeferred() }.await() }
        // "start" and any unknown job match no branch, so only start, the wait and shutdown
        // happen.
        when (job) {
            "restart" -> manager.restart()
            "rename" -> {
                // Answers only the project, editor and file keys, matched by data key name; every
                // other key gets null.
                val dataContext = DataContext {
                    mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.EDITOR.name to editor, CommonDataKeys.VIRTUAL_FILE.name to file)[it]
                }
                // The rename runs on the event thread. The documents are printed as they are in
                // memory, because nothing is saved.
                withContext(Dispatchers.EDT) { LanguageServerChoosingRenamer(dataContext).performRename() }
                printDocuments(folder)
            }
            "lenses" -> {
                val sink = InlayHintsSinkImpl()
                // getCollectorFor may return null; then collect is skipped and no lens prints.
                val collector = CodeLensInlayHintsProvider.getCollectorFor(psiFile, editor, NoSettings(), sink)
                ApplicationManager.getApplication().runReadAction { collector?.collect(psiFile, editor, sink) }
                sink.hints.forEach { println("[lens] line ${document.getLineNumber(it.offset) + 1}: ${it.presentation}") }
                sink.hints.firstOrNull()?.let { hint ->
                    println("[click] ${hint.presentation}")
                    // Clicks the first lens with no mouse event and no point, on the event thread.
                    withContext(Dispatchers.EDT) { hint.presentation.mouseClicked(null, null) }
                }
            }
            "actions" -> {
                val intention = LanguageServerPlaceholderIntention()
                // Needs an editor and a configuration that supports code actions for the file.
                // Otherwise nothing runs, and the unchanged text prints.
                if (intention.isAvailable(project, editor, psiFile)) {
                    withContext(Dispatchers.EDT) { intention.invoke(project, editor, psiFile) }
                }
                // Printed after invoke returns, so the text shows any edit that the chosen action
                // applied.
                println(document.text)
            }
            "describe" -> {
                // Finds the identifier around the caret with the descriptor's syntax support. With
                // no range, the element's name is empty.
                val range = configuration.descriptor.clientCustomization.languageSyntaxSupport
                    .findIdentifierRange(document, editor.caretModel.offset, null)
                val element = LanguageServerUsageTargetElement(configuration, project, range?.substring(document.text) ?: "")
                for (location in listOf(UsageViewTypeLocation, UsageViewShortNameLocation)) {
                    println("[description] ${location.javaClass.simpleName}: '${LanguageServerElementDescriptionProvider().getElementDescription(element, location)}'")
                }
            }
        }
        // Shuts the servers down inside runBlocking, so shutdown and exit are sent before the
        // process ends.
        manager.shutdown()
    }
    // exitProcess ends the JVM even if threads of the platform or the servers are still alive.
    exitProcess(0)
}

/** Prints the documents of the folder's source files as the editors hold them (nothing is saved). */
private fun printDocuments(folder: String) {
    // Lists only the folder's direct entries, sorted by path, and keeps .ts and .tsx files; .js
    // files are not printed.
    Files.list(Path.of(folder)).sorted().filter { it.toString().endsWith(".ts") || it.toString().endsWith(".tsx") }.forEach {
        val file = LocalFileSystem.getInstance().findFileByNioFile(it.toAbsolutePath())!!
        // The !! throws when a file has no virtual file or no document.
        println("--- ${it.fileName}\n" + FileDocumentManager.getInstance().getDocument(file)!!.text)
    }
}
