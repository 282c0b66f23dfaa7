/*
 * Turns a vertical drag on the live screen into zapping. Vertical movement is summed over one
 * gesture. When the gesture ends, a total past 120 px in either direction calls zapping with step
 * 1 or -1, passing on the shared screen state the class holds.
 */
package com.zaldetec.nativa.tv

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.Job

/** Arrastre vertical = zapping (hacia arriba: siguiente; hacia abajo: anterior; umbral 120 px). */
internal class PantallaDirectoArrastre(
    private val d: DirectoAbierto,
    private val alcance: kotlinx.coroutines.CoroutineScope,
    private val aviso: androidx.compose.runtime.MutableState<String?>,
    private val avisoJob: androidx.compose.runtime.MutableState<Job?>,
    private val info: androidx.compose.runtime.MutableState<Boolean>,
    private val ocultar: androidx.compose.runtime.MutableState<Job?>,
    private val lista: androidx.compose.runtime.MutableState<Boolean>,
    private val foco: FocusRequester,
    private val focoBoton: FocusRequester,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke(): Unit = run {
            // Reset at each drag start, so only the current gesture counts.
            var acc = 0f
            detectVerticalDragGestures(
                onDragStart = { acc = 0f },
                onDragEnd = {
                    if (acc < -120f) {
                        // A negative total means an upward drag: -150 px steps +1, while -100 px
                        // stays inside the threshold and does nothing.
                        zapping(d, alcance, aviso, avisoJob, info, ocultar, lista, foco, focoBoton, 1)
                    } else if (acc > 120f) {
                        zapping(d, alcance, aviso, avisoJob, info, ocultar, lista, foco, focoBoton, -1)
                    }
                },
            ) { ch, drag ->
                ch.consume()
                acc += drag
            }
        }
}
