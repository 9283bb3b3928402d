// Stand-in for the IDE: templates of linked segments; plain behaviour so that the library runs outside the IDE.
package com.intellij.codeInsight.template

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

interface Expression { fun calculateResult(): String? }

// A segment: a document range, its variable, and its own expression or the variable it copies.
class Template(val segments: List<Segment>) {
    class Segment(val range: TextRange, val varName: String, val expression: Expression?, val dependantVariableName: String?)
}

// Ranges are document offsets; the element is the file.
class TemplateBuilderImpl(element: PsiElement) {
    private val segments = mutableListOf<Template.Segment>()

    /**
     * The element and alwaysStopAt are ignored in this stub; the range is stored as given and read
     * as document offsets, while the IDE takes it within the element.
     */
    fun replaceElement(element: PsiElement, rangeWithinElement: TextRange, varName: String, expression: Expression, alwaysStopAt: Boolean) {
        segments += Template.Segment(rangeWithinElement, varName, expression, null)
    }

    fun replaceElement(element: PsiElement, rangeWithinElement: TextRange, varName: String, dependantVariableName: String, alwaysStopAt: Boolean) {
        segments += Template.Segment(rangeWithinElement, varName, null, dependantVariableName)
    }

    fun buildInlineTemplate() = Template(segments.toList())
}

class TemplateManager(private val project: Project) {
    /**
     * Unlike the IDE, which starts a live template session in the editor, this stub asks for each
     * variable's value in a console dialog and then writes every value into the document in one
     * write command.
     */
    fun startTemplate(editor: Editor, template: Template) {
        val values = HashMap<String, String?>()
        for (s in template.segments) if (s.expression != null && s.varName !in values) {
            values[s.varName] = Messages.showInputDialog(project, "Value of ${s.varName}", "Template", null, s.expression.calculateResult(), null)
        }
        WriteCommandAction.runWriteCommandAction(project) {
            for (s in template.segments.sortedByDescending { it.range.startOffset }) {
                val value = values[s.dependantVariableName ?: s.varName] ?: continue
                editor.document.replaceString(s.range.startOffset, s.range.endOffset, value)
                println("[template] ${s.varName} = $value at ${s.range.startOffset}")
            }
        }
    }

    companion object { @JvmStatic fun getInstance(project: Project) = TemplateManager(project) }
}
