package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.withFrameNanos

import com.zaldetec.nativa.ui.App

/** Tras dos fotogramas, enfoca la pestaña de la sub-vista activa de la biblioteca, salvo que
 *  ya haya un foco pedido al volver o el foco esté fuera de la barra. */
suspend fun enfocarBibliotecaSeleccion(appBiblioteca: App) {
    withFrameNanos { }
    withFrameNanos { }
    val foco = appBiblioteca.nav.foco
    // An unknown or null sub gives no tab name, so focus is left untouched.
    val s = mapOf("guardado" to "Guardado", "seguir" to "Seguir viendo", "vistos" to "Vistos", "local" to "Local")[EnBiblioteca.sub]
    if (appBiblioteca.focoAlVolver == null) {
        // With no bar group the function returns without focusing, even when nothing has focus.
        if (foco == null || (appBiblioteca.barraGrupo ?: return).contiene(foco)) {
            if (s != null) {
                val nombre = appBiblioteca.nav; val destino = nombre.buscar(s)
                if (destino != null) appBiblioteca.nav.enfocar(destino)
            }
        }
    }
}
