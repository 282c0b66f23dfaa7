/*
 * On the Initial pass, records in rebote.dedo whether any pointer is down, and calls suelto
 * whenever none is.
 */
package com.zaldetec.nativa.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.reboteLoop(rebote: Rebote) {
    while (true) {
        val ev = awaitPointerEvent(pass = PointerEventPass.Initial)
        rebote.dedo = ev.changes.any { it.pressed }
        if (!rebote.dedo) rebote.suelto()
    }
}
