/*
 * Wraps a provider function as a one-argument function; id 1 treats the argument as an Offset,
 * while every other id applies a graphics layer.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope

class InicioLambda93(val provider: Function0<*>, val classId: Int) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        return when (classId) {
            0 -> inicioGraphicsLayer(provider, p1 as GraphicsLayerScope)
            1 -> flechaMasOffsetAction(provider, p1 as Offset)
            else -> inicioSecondGraphicsLayer(provider, p1 as GraphicsLayerScope)
        }
    }
}
