/*
 * Sets the slider from single taps. deslizadorAPunto gets an index from pasos, desde, the tap's x
 * and the element width, and ponerAhora runs only when that index differs from ahora's current
 * value.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Ajusta el deslizador con toques sueltos. */
private class DeslizadorToque(
    private val pasos: Int,
    private val desde: Int,
    private val ahora: State<Int>,
    private val ponerAhora: State<(Int) -> Unit>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = {
            val i = deslizadorAPunto(pasos, desde, it.x,
                size.width)
            if (i != ahora.value) {
                ponerAhora.value(i)
            }
        })
    }
}
