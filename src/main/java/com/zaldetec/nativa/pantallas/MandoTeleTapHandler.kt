/*
 * Seeks straight to the tapped point on the bar, ignoring taps while the duration is not positive.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.zaldetec.nativa.ui.App

/** Tap en la barra: salto a la posición tocada. */
internal class MandoTeleTapHandler(
    private val dur: MutableState<Long>,
    private val noPisarHasta: LongArray,
    private val pos: MutableState<Long>,
    private val tele: ControlTele,
    private val app: App,
) : PointerInputEventHandler {
    private fun onTap(
        scope: PointerInputScope,
        dur: MutableState<Long>,
        ls: LongArray,
        pos: MutableState<Long>,
        tele: ControlTele,
        app: App,
        offset: Offset,
    ) {
        if (dur.value > 0) {
            val marge = 10 * scope.density
            val ancho = scope.size.width - 2 * marge
            // This uses the same mapping as the drag handler, with a 10 dp margin on each side.
            // With width 1000 px, a 30 px margin and a tap at x 265, f = 235 / 940 = 0.25, so a
            // 60000 ms duration seeks to 15000.
            val f = (offset.x - marge) / ancho
            ir(ls, dur, pos, tele, app, (f * dur.value).toLong())
        }
    }

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = { offset -> onTap(this, dur, noPisarHasta, pos, tele, app, offset) },
        )
    }
}
