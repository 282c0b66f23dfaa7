package com.zaldetec.nativa.ui

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.modifier.ModifierLocalModifierNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.LayoutAwareModifierNode

/** Marca de "sin posición conocida". */
private const val NADA = Long.MIN_VALUE

/** Nodo que deja de dibujar su contenido cuando queda fuera de la
 *  ventana desplazable más cercana (más su margen). */
internal class AsomoNode(var vertical: Boolean) : Modifier.Node(), ModifierLocalModifierNode,
    LayoutAwareModifierNode, DrawModifierNode {
    private var coords: LayoutCoordinates? = null
    private var veces = 0
    private var ventana: Ventana? = null
    private val tic = mutableIntStateOf(0)
    // Derived states recompute only when a state they read changes. Bumping tic in onPlaced
    // forces that.
    private val sitio = derivedStateOf { calcularSitio() }
    private val visible = derivedStateOf { calcularVisible() }

    /** Visible salvo que la posición conocida quede del todo fuera de la ventana. */
    private fun calcularVisible(): Boolean {
        // Read only to subscribe to placements; the value itself is not used.
        tic.intValue
        val posicion = sitio.value
        val v = ventana
        if (posicion != NADA && v != null) {
            val largo = v.estado.viewportSize
            // Start of the node inside the window: its position minus the current scroll offset.
            val inicio = (posicion shr 32).toInt() - v.estado.value
            // Hidden when it starts at or past length plus margin, or ends at or before minus
            // margin. Example: length 800 and margin 100 hide start 900, and also start -150 with
            // size 50 (which ends at -100). A zero length keeps it visible.
            if (largo > 0 && (inicio >= v.margen + largo || inicio + posicion.toInt() <= -v.margen)) {
                return false
            }
        }
        return true
    }

    /** Posición en el eje de la ventana (32 bits altos) y tamaño (32 bits bajos), o NADA. */
    private fun calcularSitio(): Long {
        // Lecturas para que el estado derivado se recalcule al cambiar.
        tic.intValue
        val v = ventana ?: return NADA
        v.colocado.intValue
        v.estado.maxValue
        val propias = coords
        if (propias == null || !propias.isAttached) return NADA
        val dentro = v.dentro
        if (dentro == null || !dentro.isAttached) return NADA
        val pos = try {
            // Any failure in the conversion counts as an unknown position, which leaves the node
            // visible.
            dentro.localPositionOf(propias, Offset.Zero)
        } catch (e: Exception) {
            return NADA
        }
        // Pick the window's axis.
        val orilla = if (v.vertical) pos.y else pos.x
        val tam = propias.size
        val largo = if (v.vertical) tam.height else tam.width
        if (orilla.isNaN() || orilla.isInfinite()) return NADA
        // The position is truncated to int. The size is masked so a negative value never spills
        // into the position bits.
        return (orilla.toInt().toLong() shl 32) or (largo.toLong() and 0xffffffffL)
    }

    override fun ContentDrawScope.draw() {
        // With the switch off, every node draws whatever its visibility.
        if (ALaVista.activo && !visible.value) return
        drawContent()
    }

    override fun onDetach() {
        // Without coordinates or a window, calcularSitio returns NADA, so a detached node counts
        // as visible.
        coords = null
        ventana = null
    }

    override fun onPlaced(coordinates: LayoutCoordinates) {
        coords = coordinates
        var actual: Ventana? = null
        // A horizontal node looks for a horizontal window first and falls back to the vertical
        // one. A vertical node only uses the vertical one.
        if (!vertical) actual = VENTANA_H.current
        if (actual == null) actual = VENTANA_V.current
        ventana = actual
        // A new value on every placement makes both derived states read the new coordinates and
        // window.
        tic.intValue = ++veces
    }
}
