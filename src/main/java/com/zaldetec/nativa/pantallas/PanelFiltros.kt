/*
 * Records the layout coordinates of a container and two pieces in it; medir turns each piece's
 * bottom edge into a y offset inside the container, kept in Compose state so readers recompose.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

internal object PanelFiltros {
    var caja: LayoutCoordinates? = null
    var trozoAbajo: LayoutCoordinates? = null
    var trozoCab: LayoutCoordinates? = null

    var cab by mutableFloatStateOf(0f)
    var abajo by mutableFloatStateOf(0f)

    fun medir() {
        // Detached pieces are skipped, keeping their last y.
        val marco = caja?.takeIf { it.isAttached } ?: return
        trozoCab?.takeIf { it.isAttached }?.let { cab = marco.localPositionOf(it, Offset(0f, it.size.height.toFloat())).y }
        trozoAbajo?.takeIf { it.isAttached }?.let { abajo = marco.localPositionOf(it, Offset(0f, it.size.height.toFloat())).y }
    }
}
