package com.zaldetec.nativa.pantallas

import com.google.android.gms.cast.framework.CastSession
import com.zaldetec.nativa.ui.App

import kotlinx.coroutines.Deferred

/** Espera a que la preparación acabe y carga lo que dé; si no dio nada, lo que va por
 *  el móvil, y si tampoco hay eso, no carga nada. */
internal suspend fun cargarCuandoEste(
    app: App,
    session: CastSession,
    e: Deferred<String?>,
    titulo: String,
    fichero: String,
    posMs: Long,
    nombre: String
) {
    // Falls back to porElMovil only when preparation yields null; if both are null, nothing loads.
    val lista = e.await() ?: EnTeleBasica.porElMovil ?: return
    EnTeleBasica.cargar(app, session, lista, titulo, fichero, posMs, nombre)
}
