/*
 * Switches playback to phone-side conversion after a stall. Any exception becomes a failure
 * message. A non-null message increments EnTeleBasica.paronesVistos and is logged, while null
 * leaves both untouched.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

/** "pasarALigero": convierte en el móvil tras un paro. */
internal suspend fun contarParonPasarLigero(app: App) {
    val msg = try {
        EnTeleBasica.pasarALigero(
            app,
            "La tele iba más lenta que la película: ahora va convertido" +
                " (en este móvil, a menos calidad)."
        )
    } catch (e: Exception) {
        "No se ha podido convertir este vídeo en el móvil."
    }
    if (msg != null) { EnTeleBasica.paronesVistos++; apuntar("Chromecast: «Convertido» sola, no: $msg") }
}
