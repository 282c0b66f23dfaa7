package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.withFrameNanos
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.delay

/**
 * Espera a que termine la búsqueda en curso, trae lo necesario (hasta la fila que recordó
 * `DesdeLaFila` más 15, o 15 de entrada) y, si el foco sigue en esta pantalla, enfoca la primera obra.
 */
suspend fun pantallaColeccionEnfocarPrimera(estado: EstadoColeccion, clave: String, app: App) {
    // Polls every 60 ms so that a fetch never overlaps the search still running.
    while (estado.buscando) delay(60)

    val traido = estado.traido
    val fila = DesdeLaFila.tomar(clave)
    if (!traido) {
        pantallaColeccionTraer(estado, clave, if (fila > 0) fila + 15 else 15)
    } else {
        // Tops up to the remembered row plus 15. For example, row 40 with 30 loaded fetches 25
        // more.
        if (fila > 0 && estado.obras.size < fila + 15 && estado.hayMas) pantallaColeccionTraer(estado, clave, fila + 15 - estado.obras.size)
    }

    // Two frames let the new items compose before they are looked up by title.
    withFrameNanos { }
    withFrameNanos { }
    val foco = app.nav.foco
    val enEs = !app.nav.motor.encima && (foco == null || app.barraGrupo?.contiene(foco) == true)
    if (enEs && app.focoAlVolver == null) {
        estado.obras.firstOrNull()?.let { obra -> app.nav.buscar(obra.titulo)?.let { app.nav.enfocar(it) } }
    }
}
