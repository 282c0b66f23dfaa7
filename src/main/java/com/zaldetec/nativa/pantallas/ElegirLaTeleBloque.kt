/*
 * Prepares and starts a cast: optional subtitles are downloaded, converted to WebVTT and served by
 * Retransmisor, then the MediaRouter routes are polled until the target TV appears and is
 * selected. The subtitle URL and its source are kept together in EnTeleBasica.subsDeAhora for
 * later steps.
 */
package com.zaldetec.nativa.pantallas

import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.SessionManager
import com.zaldetec.nativa.reproductor.SubFuera
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.delay

/**
 * Trae los subtítulos de sub, los retransmite en .vtt y elige la ruta de la
 * tele.
 */
internal suspend fun elegirLaTeleBloque(
    sub: SubFuera?,
    app: App,
    mr: MediaRouter,
    t: EnTeleBasica.TeleCast,
    sm: SessionManager,
    cc: CastContext,
    dispositivo: String?,
) {
    if (sub != null) {
        try {
            val tmp = sub.bajar()
            val subUrl = Retransmisor.ponerSubs(EnTeleBasica.aVtt(tmp.readBytes()))
            EnTeleBasica.subsDeAhora = subUrl to sub
            apuntar("Chromecast: subtítulos ${sub.texto} → ${EnTeleBasica.subsDeAhora?.first}")
        } catch (e: Exception) {
            apuntar("Chromecast: subtítulos, no (${e.message})")
            app.avisar("No se han podido traer esos subtítulos: va sin ellos.", true)
        }
    }
    // Hasta 40 vueltas, cada 250 ms, buscando la ruta de la tele.
    var elegida = false
    for (vuelta in 1..40) {
        // A route matches either by the stored route id or by the Cast device id read from its
        // extras, and disabled routes are skipped.
        val ruta = mr.routes.firstOrNull { r ->
            r.isEnabled && (
                r.id == t.ruta.id ||
                    (dispositivo != null &&
                        CastDevice.getFromBundle(r.extras)?.deviceId == dispositivo)
                )
        }
        if (ruta != null) {
            ruta.select()
            elegida = true
            break
        }
        delay(250)
    }
    // After 40 misses, about 10 seconds, the server is closed because no route was selected.
    if (!elegida) {
        app.avisar("${t.nombre} no aparece ahora en la red.", true)
        Retransmisor.cerrar()
        return
    }
    delay(3000)
    val sesionAhora = sm.currentCastSession
    apuntar(
        "Chromecast: tras elegir: ruta ${mr.selectedRoute.id.take(70)} · " +
            "sesión ${sesionAhora?.isConnected} · estado ${cc.castState}",
    )
}
