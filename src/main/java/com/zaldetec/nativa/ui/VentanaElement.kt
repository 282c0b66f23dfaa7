/*
 * Builds the Compose modifier node that wraps a Ventana built from a scroll state and an
 * orientation. On recomposition, update swaps in a new ScrollState instance and calls avisar.
 */
package com.zaldetec.nativa.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

internal data class VentanaElement(
    val estado: ScrollState,
    val vertical: Boolean) : ModifierNodeElement<VentanaNode>() {

    override fun create(): VentanaNode {
        return VentanaNode(Ventana(estado, vertical))
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "ventana"
    }

    override fun update(node: VentanaNode) {
        if (node.v.estado !== estado) { node.v.estado = estado
            node.v.avisar() }
    }
}
