/*
 * Moves playback on the current Cast session by reloading the current EnTeleBasica.envio from ms
 * through EnTeleBasica.recargar.
 */
package com.zaldetec.nativa.pantallas

import com.google.android.gms.cast.framework.CastContext
import com.zaldetec.nativa.ui.App

internal class EnTeleBasicaSaltarSeguido2(
    private val app: App,
    private val ms: Long
) {
    internal suspend fun run() {
    val actividad = app.actividad ?: return
    // A missing activity, session, client or envio, or an exception from CastContext, ends the
    // call silently.
    val session = try {
        CastContext.getSharedInstance(actividad).sessionManager.currentCastSession
    } catch (e: Exception) {
        null
    } ?: return
    val cliente = session.remoteMediaClient ?: return
    val en = EnTeleBasica.envio ?: return
    apuntar(
        "Chromecast: salto a ${ms / 1000} s con el archivo seguido: " +
            "otra vez desde allí"
    )
    // Negative positions are clamped to zero, so -500 becomes 0.
    EnTeleBasica.recargar(
        app, actividad, session, cliente, en,
        ms.coerceAtLeast(0L), false,
        false
    )
    }
}
