package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.withFrameNanos

/** Lo muestra uno a uno: añade uno cada frame. */
private suspend fun suspendAvanzarEscalonado(esc: Escalonado) {
    // Takes one frame per step; hasta ends at cuantas.
    while (esc.hasta < esc.cuantas) {
        withFrameNanos {
        }
        esc.hasta = esc.hasta + 1
    }
    esc.listo = true
}

/** Una lista que se enseña de una en una: [hasta] cuántas se ven ya, de [cuantas]; [listo] al acabar. */
class Escalonado(val cuantas: Int) {
    var hasta by mutableIntStateOf(0)
    var listo by mutableStateOf(false)
}
