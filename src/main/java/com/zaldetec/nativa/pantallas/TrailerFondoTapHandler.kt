/*
 * Each tap flips the fondo's pausadoPorTi flag and sends the matching script call, pausar() or
 * seguir(), through fondo.js.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Un toque pausa o reanuda el tráiler. */
class TrailerFondoTapHandler(
    private val `fondo`: TrailerFondo
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { alTocar(`fondo`, it) })
    }

    companion object {
        /**
         * Also called by TrailerFondoLambda12; the offset is not used.
         */
        fun alTocar(`fondo`: TrailerFondo, offset: Offset) {
            `fondo`.pausadoPorTi = !`fondo`.pausadoPorTi
            // Reads the flag after flipping it, so a tap while playing sends pausar().
            `fondo`.js(if (`fondo`.pausadoPorTi) "pausar()" else "seguir()")
        }
    }
}
