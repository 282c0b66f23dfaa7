package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.withFrameNanos

import com.zaldetec.nativa.ui.App

/** Tras dos fotogramas, enfoca el campo de búsqueda si no hay un foco pedido al volver;
 *  si ya hay un término buscado, lo repite a los 400 ms. */
suspend fun enfocarCampoBusqueda(app: App) {
    withFrameNanos { }
    withFrameNanos { }
    // Checked once, before the delay, so a focus request set during the 400 ms does not stop the
    // second attempt.
    val departe = app.focoAlVolver == null
    if (departe) enfocarCampo(app)
    if (departe &&  Busqueda.buscado.length > 0) { kotlinx.coroutines.delay(400); enfocarCampo(app) }
}

/** Solo mueve el foco si no hay ninguno o está dentro de la barra. */
private fun enfocarCampo(app: App) {
    val foco = app.nav.foco
    if (foco == null || (app.barraGrupo ?: return).contiene(foco)) {
        val destino = app.nav.buscar("Buscar")
        if (destino != null) app.nav.enfocar(destino)
    }
}
