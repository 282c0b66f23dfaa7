package com.zaldetec.nativa.datos

import androidx.compose.runtime.withFrameNanos

import com.zaldetec.nativa.datos.Perfil
import com.zaldetec.nativa.datos.Perfiles
import com.zaldetec.nativa.ui.App

/** Enfoca el perfil dado (o el primero de la lista) en el navegador. */
suspend fun enfocarCara(app: App, p: Perfil?) {
    // Espera dos cuadros antes de buscar el elemento.
    withFrameNanos {}; withFrameNanos {}
    // Falls back to the first profile when p is null or absent; an empty list focuses nothing.
    val perfil = Perfiles.lista.firstOrNull { it.id == p?.id }
        ?: Perfiles.lista.firstOrNull() ?: return
    // An empty name is searched as "Perfil".
    app.nav.buscar(perfil.nombre.ifEmpty { "Perfil" })?.let { app.nav.enfocar(it) }
}
