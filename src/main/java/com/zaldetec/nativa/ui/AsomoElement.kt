/*
 * Builds AsomoNode modifiers carrying the vertical flag; as a data class, equal flags let Compose
 * keep the node untouched, otherwise update rewrites it.
 */
package com.zaldetec.nativa.ui

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

internal data class AsomoElement(val vertical: Boolean) : ModifierNodeElement<AsomoNode>() {
    override fun create() = AsomoNode(vertical)
    override fun update(node: AsomoNode) {
        node.vertical = vertical
    }

    override fun InspectorInfo.inspectableProperties() {
        // Name shown for this modifier in layout inspection tools.
        name = "soloALaVista"
    }
}
