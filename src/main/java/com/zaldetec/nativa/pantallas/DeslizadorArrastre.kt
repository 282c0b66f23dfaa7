/*
 * Turns horizontal drags into slider positions. On each drag movement, deslizadorAPunto gets an
 * index from pasos, desde, the pointer's x and the element width, and ponerAhora is called only
 * when that index differs from ahora.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Que se arrastre con el dedo. */
private class DeslizadorArrastre(
    private val pasos: Int,
    private val desde: Int,
    private val ahora: State<Int>,
    private val ponerAhora: State<(Int) -> Unit>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(onDragStart = { }, onDragEnd = { },
            onDragCancel = { }, onHorizontalDrag =
            { cambio, delta ->
            val i = deslizadorAPunto(pasos, desde,
                cambio.position.x, size.width)
            if (i != ahora.value) {
                // ponerAhora is read from its State at call time, so a newer callback is used
                // without restarting the gesture.
                ponerAhora.value(i)
            }
        })
    }
}
