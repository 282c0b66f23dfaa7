package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Delante
import com.zaldetec.nativa.ui.Rendimiento
import com.zaldetec.nativa.ui.Trailer

import kotlinx.coroutines.delay

/** Precalienta el visor del tráiler de la portada tras el arranque. */
internal suspend fun pedirTrailerPortada(app: App) {
    // The first run is at least six seconds after start, and later if the app is in the
    // background.
    kotlinx.coroutines.delay(6_000)
    // Espera a que la app esté delante.
    Delante.esperar()

    // Hace falta una actividad y un visor que valga; los fallos se ignoran.
    if (Ajustes.si("trailer_portada") && !Rendimiento.ligero) {
        val actividad = app.actividad
        // Warming only happens when visorNoVale returns null, and runCatching keeps a failure from
        // leaving this function.
        if (actividad != null && Trailer.visorNoVale(actividad) == null)
            runCatching { Trailer.precalentar(actividad) }
    }
}
