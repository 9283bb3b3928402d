package dev.lsp.features.codeLenses

import com.intellij.codeInsight.hints.ChangeListener
import com.intellij.codeInsight.hints.ImmediateConfigurable
import com.intellij.codeInsight.hints.InlayHintsCollector
import com.intellij.codeInsight.hints.InlayHintsProvider
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.NoSettings
import com.intellij.codeInsight.hints.SettingsKey
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

import dev.j_a.ide.lsp.UniquePluginId
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Shows the code lenses of language servers as inlay hints.
 *
 * The provider is not shown in the settings.
 */
internal object CodeLensInlayHintsProvider : InlayHintsProvider<NoSettings> {
    override val name: String = ""
    override val key: SettingsKey<NoSettings> = SettingsKey(UniquePluginId.create(""))
    override val previewText: String? = null
    override val isVisibleInSettings: Boolean = false

    override fun createSettings(): NoSettings = NoSettings()

    override fun createConfigurable(settings: NoSettings): ImmediateConfigurable =
        object : ImmediateConfigurable {
            // The panel has no controls and never calls the listener.
            override fun createComponent(listener: ChangeListener): JComponent = JPanel()
        }

    override fun getCollectorFor(
        file: PsiFile,
        editor: Editor,
        settings: NoSettings,
        sink: InlayHintsSink,
    ): InlayHintsCollector? {
        // A file with no virtual file gets no collector, so it shows no hints.
        val virtualFile = file.virtualFile ?: return null
        val supported =
            LanguageServerManager.getInstance(file.project).serverConfigurations().any {
                configuration: LanguageServerConfiguration<*> ->
                configuration.isSupported(
                    virtualFile,
                    ServerFeatures.TextDocument.codeLens,
                    ClientFeatures.TextDocument.codeLens,
                )
            }
        // The collector gets only the editor and takes the file from each collect call.
        return if (supported) CodeLensHintsCollector(editor) else null
    }
}
