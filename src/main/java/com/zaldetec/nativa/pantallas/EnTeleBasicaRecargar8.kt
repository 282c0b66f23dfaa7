/*
 * Handles the result of a repeated Cast media load. It logs the status code and message and stamps
 * EnTeleBasica.ultimoSalto. Then, only if this load is still the current one and it succeeded, it
 * sets MandoTele.forma, calls encenderSubs for HLS with Retransmisor.conSubsDentro, calls
 * preguntarSiSeOye, and starts vigilar for a direct load.
 */
package com.zaldetec.nativa.pantallas

import android.os.SystemClock

import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.cast.framework.media.RemoteMediaClient.MediaChannelResult
import com.google.android.gms.common.api.ResultCallback
import com.zaldetec.nativa.pantallas.ReglasEnvio.Forma
import com.zaldetec.nativa.ui.App

internal class EnTeleBasicaRecargar8(
    private val miCarga: Int,
    private val app: App,
    private val directo: Boolean,
    private val hls: Boolean,
    private val cliente: RemoteMediaClient,
    private val session: CastSession,
    private val en: EnTeleBasica.Envio,
    private val posMs: Long
) : ResultCallback<MediaChannelResult> {

    override fun onResult(result: MediaChannelResult) {
        apuntar(
            "Chromecast: cargar otra vez → ${result.status.statusCode} " +
                "${result.status.statusMessage ?: ""}"
        )
        EnTeleBasica.ultimoSalto = SystemClock.elapsedRealtime()
        // If EnTeleBasica.carga has changed since this load began, a newer load owns the screen
        // and this result is dropped. ultimoSalto is still updated before this check.
        if (miCarga != EnTeleBasica.carga) return
        if (!result.status.isSuccess) {
            app.avisar("No se ha podido cambiar en la tele.", true)
            return
        }
        MandoTele.forma =
            if (directo) Forma.DIRECTO else Forma.RETRANSMITIDO
        if (hls && Retransmisor.conSubsDentro) {
            EnTeleBasica.encenderSubs(app, cliente)
        }
        EnTeleBasica.preguntarSiSeOye(app)
        // Only direct loads start the watcher here, with miCarga, so it stops once a newer load
        // arrives.
        if (directo) {
            EnTeleBasica.vigilar(
                app, session, cliente, Forma.DIRECTO, miCarga,
                en.titulo, en.fichero, posMs, en.nombre
            )
        }
    }
}
