package com.zaldetec.nativa.pantallas

import com.google.android.gms.cast.framework.CastContext
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Pasados unos segundos, si va con Dolby, pregunta a quien mira la tele
 * si se oye y lo recuerda para esta tele; si no se oye, recarga en el
 * punto con el audio convertido.
 */
internal suspend fun preguntarSiSeOyeLambda(app: App, clave: String) {
    // conDolby is read only after the 4 s (4_000 ms) wait.
    delay(4_000)
    if (!Retransmisor.conDolby) return // sin Dolby no hay nada que preguntar
    app.lista("¿Se oye en la tele?",
        listOf("Sí, se oye", "No, va sin sonido"), -1, alCerrar = {}) { pos ->
        if (pos == 0) {
            // The key is the TV's key plus "|dolby", so each TV keeps its own answer.
            ViaPorTele.guardar(app, "$clave|dolby", "si")
            apuntar("Chromecast: con el Dolby tal cual se oye (lo dice quien lo ve): recordado con esta tele")
        } else {
            ViaPorTele.guardar(app, "$clave|dolby", "no")
            apuntar("Chromecast: con el Dolby tal cual no se oye (lo dice quien lo ve): " +
                "recordado; otra vez con el audio convertido")
            // Recarga en la posición actual de la tele.
            app.nav.alcance.launch(Dispatchers.Main) {
                // Everything is fetched again inside the launched job. If the activity, session,
                // client or envio is gone by then, nothing happens.
                val actividad = app.actividad ?: return@launch
                val sesion = try {
                    CastContext.getSharedInstance(actividad).sessionManager.currentCastSession
                } catch (e: Exception) {
                    null
                } ?: return@launch
                val cliente = sesion.remoteMediaClient ?: return@launch
                val envio = EnTeleBasica.envio ?: return@launch
                // A negative estimate becomes 0.
                val muestra = cliente.approximateStreamPosition.coerceAtLeast(0)
                EnTeleBasica.recargar(app, actividad, sesion, cliente, envio, muestra, dolby = false)
            }
        }
    }
}
