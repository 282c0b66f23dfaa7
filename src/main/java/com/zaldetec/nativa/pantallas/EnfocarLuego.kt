package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.withFrameNanos
import com.zaldetec.nativa.ui.App

// Espera dos frames y luego enfoca el elemento con ese nombre, si existe.
internal suspend fun enfocarLuego(app: App, nombre: String) {
    // Each withFrameNanos suspends until the next frame.
    withFrameNanos { primerFrame(it) }
    withFrameNanos { segundoFrame(it) }
    app.nav.buscar(nombre)?.let { app.nav.enfocar(it) }
}

/**
 * The frame callbacks ignore the timestamp; only the wait matters.
 */
private fun primerFrame(nanos: Long) {}

private fun segundoFrame(nanos: Long) {}
