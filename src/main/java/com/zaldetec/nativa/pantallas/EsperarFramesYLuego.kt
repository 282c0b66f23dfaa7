package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.withFrameNanos

/** Espera dos fotogramas y luego ejecuta [f]. */
suspend fun esperarFramesYLuego(f: suspend () -> Unit) {
    // Each call suspends until the next frame, so f starts two frames later.
    withFrameNanos {}
    withFrameNanos {}
    f()
}
