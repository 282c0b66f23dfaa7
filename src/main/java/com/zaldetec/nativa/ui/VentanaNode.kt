package com.zaldetec.nativa.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.modifier.ModifierLocalMap
import androidx.compose.ui.modifier.ModifierLocalModifierNode
import androidx.compose.ui.modifier.modifierLocalMapOf
import androidx.compose.ui.node.LayoutAwareModifierNode
import androidx.compose.ui.node.requireDensity
import androidx.compose.ui.unit.dp

/** Publica la Ventana y registra sus coordenadas cuando se coloca. */
internal class VentanaNode(val v: Ventana) : Modifier.Node(), ModifierLocalModifierNode, LayoutAwareModifierNode {
    // Vertical and horizontal windows publish under separate keys, so a reader asks for one
    // orientation.
    override val providedValues: ModifierLocalMap =
        modifierLocalMapOf((if (v.vertical) VENTANA_V else VENTANA_H) to v)

    /**
     * The margin is set on attach because density comes from the attached layout node: 220 dp
     * vertical or 160 dp horizontal, rounded to px.
     */
    override fun onAttach() {
        // margen en px según la orientación
        v.margen = with(requireDensity()) { (if (v.vertical) 220 else 160).dp.roundToPx() }
    }

    override fun onDetach() {
        // Cleared so the coordinates of a detached layout are not kept.
        v.dentro = null
    }

    override fun onPlaced(coordinates: LayoutCoordinates) {
        // Only a different coordinates object bumps the counter; placing again with the same
        // object does not call avisar().
        if (v.dentro !== coordinates) {
            v.dentro = coordinates
            v.avisar()
        }
    }
}
