package com.zaldetec.nativa.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Iconos construidos a mano como [ImageVector], con la misma API que el resto
 * de iconos de la librería.
 */
object IconosPropios {

    /**
     * Calendario de la guía de programación: silueta hueca, los dos aros de arriba
     * y un día marcado.
     */
    val calendario: ImageVector by lazy {
        ImageVector.Builder(name = "Calendario", defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
            .path(fill = SolidColor(Color.White), pathFillType = PathFillType.EvenOdd) {   // silueta
                // Both rectangles wind the same way, so only EvenOdd turns the inner one into a
                // hole; NonZero would fill it.
                rectRedondo(2.5f, 4f, 19f, 18f, 3f)
                rectRedondo(4.5f, 9.5f, 15f, 10.5f, 1.2f)
            }
            .path(fill = SolidColor(Color.White)) {                           // orejetines
                // The tabs mirror around x = 12 (6.5 + 17.5 = 24); r = 1.2 is half their width, so
                // their ends are fully round.
                rectRedondo(6.5f, 2f, 2.4f, 4.6f, 1.2f)
                rectRedondo(15.1f, 2f, 2.4f, 4.6f, 1.2f)
            }
            .path(fill = SolidColor(Color.White)) {                           // un día marcado
                // This square lies inside the hole (4.5–19.5 by 9.5–20), so it shows as a solid
                // day.
                rectRedondo(12.5f, 13f, 4.5f, 4.5f, 1f)
            }
            .build()
    }

    /**
     * Logo de "tele en vivo": pantalla hueca con pie, un punto central y ondas
     * a cada lado.
     */
    val tvDirecto: ImageVector by lazy {
        ImageVector.Builder(name = "TvDirecto", defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
            .path(fill = SolidColor(Color.White), pathFillType = PathFillType.EvenOdd) {   // cuerpo
                rectRedondo(2f, 3f, 20f, 15f, 3f)
                rectRedondo(4f, 5f, 16f, 11f, 1.5f)
            }
            .path(fill = SolidColor(Color.White)) {                           // pie/zócalo
                rectRedondo(10.75f, 17.5f, 2.5f, 3f, 0.5f)
                rectRedondo(7.5f, 19.75f, 9f, 2.25f, 1.125f)
            }
            // Círculo central.
            .path(fill = SolidColor(Color.White)) {
                // Two semicircles of radius 1.7 between x = 12 ± 1.7 form a dot at the screen
                // centre (12, 10.5).
                moveTo(10.3f, 10.5f); arcTo(1.7f, 1.7f, 0f, isMoreThanHalf = true, isPositiveArc = true, 13.7f, 10.5f)
                arcTo(1.7f, 1.7f, 0f, isMoreThanHalf = true, isPositiveArc = true, 10.3f, 10.5f); close()
            }
            // Dos pares de arcos simétricos.
            .path(stroke = SolidColor(Color.White), strokeLineWidth = 1.6f, strokeLineCap = StrokeCap.Round) {
                // The arcs are concentric with the dot, with radii 3.4 and 6. The left pair
                // mirrors at x = 12 with isPositiveArc flipped, so both sides bow outward.
                moveTo(14.4f, 8.1f); arcTo(3.4f, 3.4f, 0f, isMoreThanHalf = false, isPositiveArc = true, 14.4f, 12.9f)
                moveTo(9.6f, 8.1f); arcTo(3.4f, 3.4f, 0f, isMoreThanHalf = false, isPositiveArc = false, 9.6f, 12.9f)
                moveTo(16.6f, 6.64f); arcTo(6f, 6f, 0f, isMoreThanHalf = false, isPositiveArc = true, 16.6f, 14.36f)
                moveTo(7.4f, 6.64f); arcTo(6f, 6f, 0f, isMoreThanHalf = false, isPositiveArc = false, 7.4f, 14.36f)
            }
            .build()
    }

    /** Rectángulo redondeado hecho con arcos. */
    private fun PathBuilder.rectRedondo(x: Float, y: Float, w: Float, h: Float, r: Float) {
        // Four quarter arcs, drawn in the same direction on every call; r must be at most half of
        // w and of h.
        moveTo(x + r, y)
        lineTo(x + w - r, y); arcTo(r, r, 0f, false, true, x + w, y + r)
        lineTo(x + w, y + h - r); arcTo(r, r, 0f, false, true, x + w - r, y + h)
        lineTo(x + r, y + h); arcTo(r, r, 0f, false, true, x, y + h - r)
        lineTo(x, y + r); arcTo(r, r, 0f, false, true, x + r, y)
        close()
    }
}
