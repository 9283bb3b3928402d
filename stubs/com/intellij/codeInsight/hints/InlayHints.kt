// Stand-in for the IDE: inlay hints; plain behaviour so that the library runs outside the IDE.
package com.intellij.codeInsight.hints

import com.intellij.codeInsight.hints.presentation.*
import com.intellij.openapi.editor.Editor
import com.intellij.psi.*
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

interface InlayHintsProvider<T : Any> {
    val name: String
    val key: SettingsKey<T>
    val previewText: String?
    val isVisibleInSettings: Boolean get() = true
    fun createSettings(): T
    fun createConfigurable(settings: T): ImmediateConfigurable
    fun getCollectorFor(file: PsiFile, editor: Editor, settings: T, sink: InlayHintsSink): InlayHintsCollector?
}

class SettingsKey<T>(val id: String)

class NoSettings

interface ImmediateConfigurable { fun createComponent(listener: ChangeListener): JComponent }

interface ChangeListener { fun settingsChanged() }

interface InlayHintsCollector { fun collect(element: PsiElement, editor: Editor, sink: InlayHintsSink): Boolean }

abstract class FactoryInlayHintsCollector(editor: Editor) : InlayHintsCollector {
    val factory = PresentationFactory(editor)
}

interface InlayHintsSink {
    fun addInlineElement(offset: Int, relatesToPrecedingText: Boolean, presentation: InlayPresentation, placeAtTheEndOfLine: Boolean)
    fun addBlockElement(offset: Int, relatesToPrecedingText: Boolean, showAbove: Boolean, priority: Int, presentation: InlayPresentation)
}

// The stand-in's sink: records the elements.
class InlayHintsSinkImpl : InlayHintsSink {
    /**
     * Only the offset, whether the hint is a block and the presentation are recorded;
     * relatesToPrecedingText, showAbove, priority and placeAtTheEndOfLine are ignored, whereas the
     * IDE's sink uses them to place inlays.
     */
    data class Hint(val offset: Int, val block: Boolean, val presentation: InlayPresentation)
    val hints: List<Hint> = CopyOnWriteArrayList()

    override fun addInlineElement(offset: Int, relatesToPrecedingText: Boolean, presentation: InlayPresentation, placeAtTheEndOfLine: Boolean) =
        add(Hint(offset, false, presentation))

    override fun addBlockElement(offset: Int, relatesToPrecedingText: Boolean, showAbove: Boolean, priority: Int, presentation: InlayPresentation) =
        add(Hint(offset, true, presentation))

    private fun add(hint: Hint) { (hints as MutableList<Hint>) += hint }
}
