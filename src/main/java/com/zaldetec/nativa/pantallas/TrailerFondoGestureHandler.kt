/*
 * Calls the optional alAmpliar callback when two pressed pointers spread apart within one gesture.
 * The first two-finger event sets the baseline distance, and later events compare against it. The
 * ampliado flag limits the callback to one call per gesture.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Detecta el gesto de pellizco para ampliar. */
class TrailerFondoGestureHandler(
    private val `alAmpliar`: (() -> Unit)?
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false)
            var distanciaInicial = 0f
            var ampliado = false
            do {
                val event = awaitPointerEvent()
                val presionados = event.changes.filter { it.pressed }
                if (presionados.size >= 2) {
                    val distancia = (presionados[0].position - presionados[1].position).getDistance()
                    // Zero means no baseline yet; with a 200 px baseline the callback fires once
                    // the distance passes 270 px.
                    if (distanciaInicial == 0f) {
                        distanciaInicial = distancia
                    } else if (!ampliado && distancia > 1.35f * distanciaInicial) {
                        // Se amplía una sola vez cuando los dedos se separan un 35 % más que al empezar
                        `alAmpliar`?.invoke()
                        ampliado = true
                    }
                    // Marks multi-touch changes as consumed, so handlers that check consumption
                    // ignore the pinch.
                    presionados.forEach { it.consume() }
                }
            } while (event.changes.any { it.pressed })
        }
    }
}
