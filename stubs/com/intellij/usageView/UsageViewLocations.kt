// Stand-in for the IDE: usage view description locations; plain behaviour so that the library runs outside the IDE.
package com.intellij.usageView

import com.intellij.psi.ElementDescriptionLocation

object UsageViewTypeLocation : ElementDescriptionLocation

object UsageViewShortNameLocation : ElementDescriptionLocation
