/*
 * Converts a horizontal drag on the seek bar into a playback position in milliseconds, and seeks
 * only when the drag ends. A drag is tracked only if the duration is positive when it starts.
 * While it is tracked, each move maps the pointer x through msAt and writes the result to pos. On
 * release, the final pos goes to ir together with noPisarHasta, tele and app. A cancel clears the
 * flag without seeking.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.zaldetec.nativa.ui.App

import kotlin.math.max

/** Arrastre horizontal de la barra. */
internal class MandoTeleDragHandler(
    private val dur: MutableState<Long>,
    private val arrastrando: MutableState<Boolean>,
    private val pos: MutableState<Long>,
    private val noPisarHasta: LongArray,
    private val tele: ControlTele,
    private val app: App,
) : PointerInputEventHandler {
    /** Posición en ms para la x dada; [f] es el margen a cada lado de la barra. */
    private fun msAt(scope: PointerInputScope, dur: MutableState<Long>, f: Float, x: Float): Long {
        // The usable width leaves out a margin f on each side, so x == f maps to 0 and x == width
        // - f maps to dur.
        val ancho = scope.size.width - 2 * f
        val pf = (x - f) / ancho
        // With width 1000 px, f 30 and x 500, pf = 470 / 940 = 0.5, so a 60000 ms duration gives
        // 30000. An x inside a margin falls outside 0..1 and is clamped to 0 or dur.
        return (pf * dur.value).toLong().coerceIn(0L, max(dur.value, 0L))
    }

    private fun dragEndAction(
        arrastrando: MutableState<Boolean>,
        pos: MutableState<Long>,
        ls: LongArray,
        dur: MutableState<Long>,
        tele: ControlTele,
        app: App,
    ) {
        // This only seeks when onDragStart accepted the drag. A drag begun with no known duration
        // leaves the flag false and never calls ir.
        if (arrastrando.value) {
            arrastrando.value = false
            ir(ls, dur, pos, tele, app, pos.value)
        }
    }

    private fun dragCancelAction(arrastrando: MutableState<Boolean>) {
        arrastrando.value = false
    }

    private fun horizontalDragAction(
        arrastrando: MutableState<Boolean>,
        f: Float,
        scope: PointerInputScope,
        pos: MutableState<Long>,
        dur: MutableState<Long>,
        change: PointerInputChange,
        dragAmount: Float,
    ) {
        if (arrastrando.value) {
            // The change is consumed so other pointer handlers on the bar do not also act on this
            // move.
            change.consume()
            val ms = msAt(scope, dur, f, change.position.x)
            pos.value = ms
        }
    }

    override suspend fun PointerInputScope.invoke() {
        // The 10 dp margin is converted to pixels. It matches the margin the tap handler uses, so
        // a tap and a drag at the same x give the same position.
        val f = density * 10
        detectHorizontalDragGestures(
            onDragStart = { offset ->
                if (dur.value > 0) {
                    // syncMandoTele does not overwrite pos while this flag is true, so the thumb
                    // follows the finger.
                    arrastrando.value = true
                    val ms = msAt(this, dur, f, offset.x)
                    pos.value = ms
                }
            },
            onDragEnd = { dragEndAction(arrastrando, pos, noPisarHasta, dur, tele, app) },
            onDragCancel = { dragCancelAction(arrastrando) },
            onHorizontalDrag = { change, dragAmount ->
                horizontalDragAction(
                    arrastrando = arrastrando,
                    f = f,
                    scope = this,
                    pos = pos,
                    dur = dur,
                    change = change,
                    dragAmount = dragAmount,
                )
            },
        )
    }
}
