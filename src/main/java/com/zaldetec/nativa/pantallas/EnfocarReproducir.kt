package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

import com.zaldetec.nativa.ui.App

/** Enfoca el botón principal (Reproducir / Tráiler / Guardar / Quitar) de la ficha
 *  — solo si el foco no está ya en el cuerpo, para no quitárselo al usuario. */
internal suspend fun enfocarReproducir(app: App, cargado: MutableState<Boolean>) {
    // Sin la obra cargada no hace nada; si ya cargó, espera dos frames antes de buscar el botón.
    if (!cargado.value) return
    withFrameNanos { }; withFrameNanos { }
    // Si el usuario bajó el foco al cuerpo, respétalo; en la barra, enfoca igual.
    val foco = app.nav.foco
    // With no focus, or focus inside the bar group, it goes on; a null bar group counts as body
    // focus.
    if (foco != null && !(app.barraGrupo?.contiene(foco) ?: false)) return
    // The first label found wins, so Play outranks Trailer, then Save, then Remove.
    val boton = app.nav.buscar("Reproducir")
        ?: app.nav.buscar("Tráiler")
        ?: app.nav.buscar("Guardar en mi biblioteca")
        ?: app.nav.buscar("Quitar de mi biblioteca")
    boton?.let { app.nav.enfocar(it) }
}
