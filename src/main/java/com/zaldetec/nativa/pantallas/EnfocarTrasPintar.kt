package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.withFrameNanos

import com.zaldetec.nativa.ui.App

/** Foco tras pintar la pestaña: espera dos frames para que las tarjetas ya estén
 *  pintadas antes de buscar el elemento a enfocar. */
private suspend fun enfocarTrasPintar(app: App, nombre: String) {
    withFrameNanos {}
    withFrameNanos {}
    // When buscar returns null because nothing matches, focus is left unchanged.
    app.nav.buscar(nombre)?.let(app.nav::enfocar)
}
