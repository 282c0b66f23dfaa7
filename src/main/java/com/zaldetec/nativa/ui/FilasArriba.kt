package com.zaldetec.nativa.ui

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.SnapSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import java.util.IdentityHashMap

/**
 * Especificación de desplazamiento que, si el foco está dentro de una de las
 * `filas` registradas, lleva esa fila entera al borde superior de la `vista`;
 * si no está en ninguna fila, lleva el foco al borde con el margen `hueco`.
 * Si lo que se quiere mostrar no cabe en la vista, o el foco está fuera de la
 * parte visible, se usa el cálculo de LoJusto.
 */
internal class FilasArriba(
    /** El foco actual (rectángulo en coordenadas raíz, como las filas). */
    private val foco: () -> Rect?,
    /** Margen añadido por encima del foco cuando no está en ninguna fila. */
    private val hueco: Float
) : BringIntoViewSpec {
    internal var vista: LayoutCoordinates? = null
    internal val filas = IdentityHashMap<Any, LayoutCoordinates>()
    /** Alto visible del scroll. */
    var altoVista by mutableIntStateOf(0)

    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        // LoJusto's result is the fallback for every early return below.
        val intacto = LoJusto.calculateScrollDistance(offset, size, containerSize)
        val v = vista?.takeIf { it.isAttached } ?: return intacto
        val f = foco() ?: return intacto
        val raiz = v.localToRoot(Offset.Zero).y
        val fcy = f.center.y
        // Foco fuera de la parte visible: se deja el cálculo de LoJusto
        val relativo = fcy - raiz
        // The focus centre must fall inside the area being brought into view, allowing one pixel
        // of slack at each end.
        if (relativo < offset - 1f || relativo > offset + size + 1f) return intacto
        val top: Float
        val bot: Float
        // The first attached row containing the focus centre wins; IdentityHashMap order is
        // unspecified, so overlapping rows are picked arbitrarily.
        val ancla = filas.values
            .firstOrNull { it.isAttached && fcy >= it.localToRoot(Offset.Zero).y
                && fcy <= it.localToRoot(Offset.Zero).y + it.size.height }
            ?.let { it.localToRoot(Offset.Zero).y.let { ry -> ry to ry + it.size.height } }
        top = ancla?.first ?: (f.top - hueco)
        bot = ancla?.second ?: f.bottom
        // Example: a row spanning 300 to 900 in a 500-high container gives 600 > 500, so LoJusto
        // decides.
        if (bot - top > containerSize) return intacto      // no cabe: no tocar
        // Lleva el borde superior de la fila (o del foco con su margen) arriba de la vista
        return top - raiz
    }

    override val scrollAnimationSpec: AnimationSpec<Float>
        get() = if (Rendimiento.ligero) SnapSpec() else spring()
}
