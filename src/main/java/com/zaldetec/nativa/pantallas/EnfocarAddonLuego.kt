package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.withFrameNanos
import com.zaldetec.nativa.ui.App

/** Espera dos fotogramas y pone el foco en el elemento llamado [nombre],
    si lo encuentra. */
suspend fun enfocarAddonLuego(app: App, nombre: String) {
    withFrameNanos {}
    withFrameNanos {}
    // enfocar is skipped when buscar finds nothing.
    app.nav.buscar(nombre)?.let(app.nav::enfocar)
}
