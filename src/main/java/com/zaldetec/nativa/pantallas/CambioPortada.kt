package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.withFrameNanos

/**
 * Espera un cuadro y recien ahi apunta la hora del cambio de portada.
 */
suspend fun cambioPortada() {
    // The time is taken after the next frame, not when called.
    withFrameNanos { _ -> }
    Portadas.cambio = System.currentTimeMillis()
}
