package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.datos.Traslado
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.delay

/**
 * Corrutina de [preguntarTraslado]: espera un momento y vuelve a preguntar por el traslado si
 * sigue habiendo una pregunta pendiente.
 */
internal suspend fun preguntarTrasladoCorrutina(traslado: Traslado, app: App) {
    // The question is checked after the 400 ms wait, so one answered meanwhile isn't asked again.
    delay(400)
    if (traslado.pregunta != null) preguntarTraslado(app)
}
