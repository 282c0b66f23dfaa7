package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.withFrameNanos
import com.zaldetec.nativa.ui.App

// Espera dos fotogramas para que el botón exista antes de enfocarlo.
internal suspend fun playMaxEnfocar(app: App) {
    withFrameNanos { }
    withFrameNanos { }
    // If the button still cannot be found, nothing gets focused.
    app.nav.buscar("Ya he autorizado")?.let { app.nav.enfocar(it) }
}
