/*
 * Runs the library against a real TypeScript server: server lifecycle, rename, a rename that
 * fails, code lenses, a code action and usage descriptions. With PER_CLASS, one instance holds the
 * folder, the four files, the open editors and the server for all tests, and start runs once
 * before them. Tests change the shared files: the renames rewrite a.ts and b.ts, and the code
 * action adds an import to c.ts. A test that reads these files therefore sees whatever the tests
 * run before it have left.
 */
package dev.ide.lsp.impl

import com.intellij.codeInsight.hints.InlayHintsSinkImpl
import com.intellij.codeInsight.hints.NoSettings
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.usageView.UsageViewShortNameLocation
import com.intellij.usageView.UsageViewTypeLocation
import dev.ide.lsp.features.codeAction.LanguageServerPlaceholderIntention
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.references.usage.LanguageServerElementDescriptionProvider
import dev.j_a.ide.lsp.features.references.usage.LanguageServerUsageTargetElement
import dev.j_a.ide.lsp.features.rename.LanguageServerChoosingRenamer
import dev.lsp.features.codeLenses.CodeLensInlayHintsProvider
import example.typeScriptDescriptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

/** The jobs against the npm TypeScript server, installed as README says. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TypeScriptServerTest {
    private val folder = Files.createTempDirectory("ts").toRealPath()
    private val project = Project("ts", folder.toString())
    private val manager = LanguageServerManager.getInstance(project)
    private lateinit var configuration: LanguageServerConfiguration<*>

    private fun file(name: String, text: String): VirtualFile =
        LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(folder.resolve(name), text))!!

    /**
     * b.ts imports message from a.ts, so a rename of message must reach both files.
     */
    private val a = file("a.ts", "export const message = 1;\nexport const twice = message + message;\n")
    private val b = file("b.ts", "import { message } from './a';\nexport const m = message;\n")
    private val d = file("d.ts", "const other = 1;\nexport const o = other;\n")
    /**
     * c.ts uses twice without importing it, which gives the server an error to report and a
     * missing import to offer. The empty tsconfig.json lets the server treat the folder as one
     * TypeScript project.
     */
    private val c = file("c.ts", "export const loud = twice;\n").also { file("tsconfig.json", "{}") }

    /**
     * Opens the editor on the EDT with the caret at offset; the caret position is what the rename
     * and code-action tests act on.
     */
    private fun open(file: VirtualFile, offset: Int): Editor = runBlocking(Dispatchers.EDT) {
        FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file, offset), true)!!
    }

    /**
     * Offset 14 lies inside `message` (columns 13–19); offset 21 in c.ts lies inside `twice`
     * (columns 20–24); offset 7 in d.ts lies inside `other` (columns 6–10).
     */
    private val editorA = open(a, 14)
    private val editorC = open(c, 21)
    private val editorD = open(d, 7)

    private fun text(file: VirtualFile) = FileDocumentManager.getInstance().getDocument(file)!!.text

    @BeforeAll
    fun start() = runBlocking {
        configuration = manager.start(typeScriptDescriptor())!!
        // Waits up to 300 × 100 ms = 30 s until the server has published diagnostics for c.ts, a
        // sign that it has analysed the files. After that it goes on even if none came.
        repeat(300) { if ((configuration as ServerRecord).diagnostics[DocumentUri.of(c)].isNullOrEmpty()) delay(100) }
    }

    @AfterAll
    fun stop() = runBlocking { manager.shutdown() }

    @Test
    fun serversStartRestartTerminateAndFailToStart() = runBlocking {
        val other = Project("other", folder.toString())
        val events = CopyOnWriteArrayList<String>()
        other.messageBus.connect().subscribe(LanguageServerManagerListener.TOPIC, object : LanguageServerManagerListener {
            override fun serverStarted(configuration: LanguageServerConfiguration<*>) { events += "started" }
            override fun serverRestarted(configuration: LanguageServerConfiguration<*>) { events += "restarted" }
            override fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, attemptCount: Int, error: Throwable) {
                events += "failed $attemptCount"
            }
            override fun serverTerminated(descriptor: LanguageServerDescriptor<*>) { events += "terminated" }
        })
        val otherManager = LanguageServerManager.getInstance(other)
        otherManager.start(typeScriptDescriptor())
        otherManager.restart()
        assertEquals(1, otherManager.serverConfigurations().size)
        otherManager.shutdown()
        assertNull(otherManager.start(typeScriptDescriptor(listOf(folder.resolve("none").toString()))))
        assertEquals(listOf("started", "terminated", "restarted", "terminated", "failed 1"), events)
        assertTrue(otherManager.serverConfigurations().isEmpty())
    }

    @Test
    fun renameWritesTheNewNameIntoEveryUse() {
        val dataContext = DataContext {
            mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.EDITOR.name to editorA, CommonDataKeys.VIRTUAL_FILE.name to a)[it]
        }
        // Renaming message rewrites the declaration and both uses in a.ts (3) and the import and
        // use in b.ts (2). The second rename gets no name, so it reads "typed" from standard
        // input.
        runBlocking(Dispatchers.EDT) { LanguageServerChoosingRenamer(dataContext).performRename("renamed") }
        assertEquals(3, text(a).split("renamed").size - 1)
        assertEquals(2, text(b).split("renamed").size - 1)
        val input = System.`in`
        System.setIn(ByteArrayInputStream("typed\n".toByteArray()))
        try {
            runBlocking(Dispatchers.EDT) { LanguageServerChoosingRenamer(dataContext).performRename() }
        } finally {
            System.setIn(input)
        }
        assertEquals(2, text(b).split("typed").size - 1)
    }

    @Test
    fun renameOfAReadOnlyFileEndsInAnErrorNotification() {
        // Makes d.ts read-only, so applying the rename fails; the last notification must be of
        // type ERROR in group "Language server: RenameError", and d.ts keeps its text.
        editorD.document.isWritable = false
        val dataContext = DataContext {
            mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.EDITOR.name to editorD, CommonDataKeys.VIRTUAL_FILE.name to d)[it]
        }
        runBlocking(Dispatchers.EDT) { LanguageServerChoosingRenamer(dataContext).performRename("renamed") }
        assertEquals(NotificationType.ERROR to "Language server: RenameError", Notification.shown.last().let { it.type to it.groupId })
        assertEquals("const other = 1;\nexport const o = other;\n", text(d))
    }

    @Test
    fun codeLensesBecomeInlayHints() {
        val sink = InlayHintsSinkImpl()
        val psiFile = PsiManager.getInstance(project).findFile(a)!!
        val collector = CodeLensInlayHintsProvider.getCollectorFor(psiFile, editorA, NoSettings(), sink)!!
        // Collects under a read action. The TypeScript server's lens on a.ts is expected to show a
        // text ending in "references".
        ApplicationManager.getApplication().runReadAction { collector.collect(psiFile, editorA, sink) }
        assertTrue(sink.hints.any { it.presentation.toString().endsWith("references") }, sink.hints.toString())
    }

    @Test
    fun theChosenCodeActionIsApplied() {
        val input = System.`in`
        // The line given on standard input picks, by its title, the action that adds the missing
        // import of twice; the test then checks that c.ts starts with that import.
        System.setIn(ByteArrayInputStream("Add import from \"./a\"\n".toByteArray()))
        try {
            val intention = LanguageServerPlaceholderIntention()
            val psiFile = PsiManager.getInstance(project).findFile(c)!!
            assertTrue(intention.isAvailable(project, editorC, psiFile))
            runBlocking(Dispatchers.EDT) { intention.invoke(project, editorC, psiFile) }
        } finally {
            System.setIn(input)
        }
        assertTrue(text(c).startsWith("import { twice } from \"./a\";"), text(c))
    }

    @Test
    fun usageTargetsAreDescribedByTheCustomizationOrTheBundle() {
        // The short name is the element's name. An element with no configuration gets null, so the
        // provider leaves such elements to other providers.
        val provider = LanguageServerElementDescriptionProvider()
        val element = LanguageServerUsageTargetElement(configuration, project, "message")
        assertEquals("message", provider.getElementDescription(element, UsageViewShortNameLocation))
        assertEquals("", provider.getElementDescription(element, UsageViewTypeLocation))
        assertNull(provider.getElementDescription(LanguageServerUsageTargetElement(null, project, "message"), UsageViewShortNameLocation))
    }
}
