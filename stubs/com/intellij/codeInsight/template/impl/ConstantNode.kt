// Stand-in for the IDE: constant template expressions; plain behaviour so that the library runs outside the IDE.
package com.intellij.codeInsight.template.impl

import com.intellij.codeInsight.template.Expression

class ConstantNode(private val value: String) : Expression {
    override fun calculateResult() = value
}
