package com.zaldetec.nativa.tv

import androidx.compose.runtime.withFrameNanos
import com.zaldetec.nativa.nav.Elemento
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Espera dos frames antes de buscar el elemento por nombre y enfocarlo. */
internal fun launchEnfocar(alcance: CoroutineScope, app: App, nombre: String): Job = alcance.launch {
    // Wait two frames so composition can add the element before lookup. If buscar returns null,
    // focus is left unchanged.
    withFrameNanos {}
    withFrameNanos {}
    app.nav.buscar(nombre)?.let { elemento: Elemento -> app.nav.enfocar(elemento) }
}
