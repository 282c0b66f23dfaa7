package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.withFrameNanos

/** Lo muestra uno a uno: añade uno cada frame. */
private suspend fun suspendAvanzarEscalonado(esc: Escalonado) {
    // Takes one frame per step; hasta ends at cuantas + 1.
    while (esc.hasta <= esc.cuantas) {
        withFrameNanos {
        }
        esc.hasta = esc.hasta + 1
    }
    esc.listo = true
}
