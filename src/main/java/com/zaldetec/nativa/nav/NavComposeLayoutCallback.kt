/*
 * Gives one-argument layout callbacks two untyped captured slots and picks the handler by classId.
 * For 0 the slots are read as a ConSitio and a Navegador for onSitioPositioned. For any other
 * value they are read as a FloatArray and a Density for onElementSizeChanged.
 */
package com.zaldetec.nativa.nav

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize

// classId selects which callback this instance runs.
internal class NavComposeLayoutCallback(
    private val classId: Int,
    private val first: Any?,
    private val second: Any?,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return when (classId) {
            0 -> onSitioPositioned(
                first as ConSitio,
                second as Navegador,
                p1 as LayoutCoordinates
            )
            else -> onElementSizeChanged(
                first as FloatArray,
                second as Density,
                p1 as IntSize
            )
        }
    }
}
