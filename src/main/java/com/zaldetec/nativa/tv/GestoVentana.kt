/*
 * Turns a vertical drag into whole-row moves of a VentanaLista window, keeping leftover pixels
 * smaller than one row in the shared `resto` array. Starting a drag cancels any running fling
 * stored in `empuje` and resets the leftover and the velocity tracker. Each drag delta is
 * subtracted, so moving the finger up advances rows. On release, a coroutine keeps feeding the
 * velocity into `resto` frame by frame until it decays or the window hits an end.
 */
package com.zaldetec.nativa.tv

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.exp

/** Arrastre vertical que desplaza la ventana por filas, con inercia al soltar. */
internal class GestoVentana(
    private val resto: FloatArray,
    private val rastro: VelocityTracker,
    private val empuje: MutableState<Job?>,
    private val alcance: CoroutineScope,
    private val altoPx: Float,
    private val ventana: VentanaLista,
    private val maxPrimero: Int,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectVerticalDragGestures(
                onDragStart = { empuje.value?.cancel(); resto[0] = 0f; rastro.resetTracking() },
                onVerticalDrag = { c, d ->
                    rastro.addPosition(c.uptimeMillis, c.position)
                    c.consume(); resto[0] -= d
                    while (resto[0] >= altoPx) { resto[0] -= altoPx; moverVentana(ventana, maxPrimero, 1) }
                    while (resto[0] <= -altoPx) { resto[0] += altoPx; moverVentana(ventana, maxPrimero, -1) }
                },
                // Inercia de lanzamiento por marcos.
                onDragEnd = {
                    var v = -rastro.calculateVelocity(Velocity(Float.MAX_VALUE, Float.MAX_VALUE)).y
                    empuje.value = alcance.launch {
                        // A value of zero marks the first frame, which has no previous timestamp,
                        // so a 16 ms step is assumed.
                        var ultimo = 0L
                        // Avanza el resto con la velocidad y la frena exponencialmente.
                        val marco: (Long) -> Unit = { nanos ->
                            val dt = if (ultimo == 0L) 0.016f else (nanos - ultimo) / 1_000_000_000f
                            ultimo = nanos; resto[0] += v * dt; v *= exp(-3.5f * dt)
                        }
                        // Fling starts only above 200 px/s. With decay exp(-3.5·t), 1000 px/s
                        // falls below 200 after about 0.46 s.
                        if (abs(v) > 200f) do {
                            withFrameNanos(marco)
                            while (resto[0] >= altoPx) {
                                // A false result means the window is already at its limit. Zeroing
                                // `v` ends the outer loop too, instead of spinning at the edge.
                                resto[0] -= altoPx; if (!moverVentana(ventana, maxPrimero, 1)) { v = 0f; break }
                            }
                            while (resto[0] <= -altoPx) {
                                resto[0] += altoPx; if (!moverVentana(ventana, maxPrimero, -1)) { v = 0f; break }
                            }
                        } while (abs(v) > 200f)
                    }
                },
            )
    }
}
