/*
 * Handles the TV's reply to a media load. It logs the status and the tracks on offer, then ignores
 * replies from superseded loads by comparing load counters. On failure, an unconverted send is
 * handed to EnTeleBasica.fallo, while a converted one warns the user and closes the relay and the
 * remote. On success it may turn on embedded HLS subtitles, records the send form in MandoTele and
 * notifies the user. Only the unconverted path then goes on to EnTeleBasica.vigilar.
 */
package com.zaldetec.nativa.pantallas

import android.os.SystemClock

import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.ResultCallback
import com.zaldetec.nativa.ui.App

/**
 * Respuesta del `load()` de la tele: se apunta y, según salga, se avisa, se prueba otra
 * forma o se queda vigilando.
 */
internal class CargarResultCallback(
    private val miCarga: Int,
    private val cliente: RemoteMediaClient,
    private val convertido: Boolean,
    private val app: App,
    private val session: CastSession,
    private val forma: ReglasEnvio.Forma,
    private val titulo: String,
    private val fichero: String,
    private val posMs: Long,
    private val nombre: String,
    private val hls: Boolean,
    private val directo: Boolean,
) : ResultCallback<RemoteMediaClient.MediaChannelResult> {

    override fun onResult(result: RemoteMediaClient.MediaChannelResult) {
        val code = result.status.statusCode
        val msg = result.status.statusMessage
        apuntar("Chromecast: cargar → $code ${msg ?: ""}")
        EnTeleBasica.ultimoSalto = SystemClock.elapsedRealtime()
        // miCarga is the counter value captured when this load was sent. If EnTeleBasica.carga now
        // differs, a later load owns the TV, so this reply must not change state or notify anyone.
        // ultimoSalto is set before this check, so stale replies still refresh it.
        if (miCarga != EnTeleBasica.carga) { apuntar("Chromecast: (era una carga de antes)"); return }

        // Diagnóstico: qué pistas ofrece la tele y cuáles tiene activas.
        val status = cliente.mediaStatus
        val pistas = cliente.mediaInfo?.mediaTracks?.map { "${it.id}:${it.type}:${it.language}" }
        val activas = status?.activeTrackIds?.toList()
        apuntar("Chromecast: la tele dice pistas $pistas · activas $activas")

        if (!result.status.isSuccess) {
            // An unconverted send can still be retried another way, so fallo gets the status code
            // in its reason text. A converted stream has nothing further to try.
            if (!convertido) {
                // No ha aceptado el fichero tal cual.
                EnTeleBasica.fallo(
                    app, session, forma, titulo, fichero, posMs, nombre,
                    "no lo carga: ${result.status.statusCode}"
                )
            } else {
                app.avisar(
                    "$nombre no puede abrir este vídeo (formato o códec). Prueba" +
                        " otro enlace o PlayerStream en la tele.",
                    true
                )
                Retransmisor.cerrar()
                MandoTele.cerrar(app)
            }
            return
        }

        // Con HLS que lleva los subtítulos dentro, se encienden en la tele.
        if (hls && Retransmisor.conSubsDentro) EnTeleBasica.encenderSubs(app, cliente)

        if (convertido) {
            // A converted load always records RETRANSMITIDO, whatever forma was passed in, and it
            // only logs states rather than starting the watcher.
            MandoTele.forma = ReglasEnvio.Forma.RETRANSMITIDO
            app.avisar(
                "Enviado a $nombre (convertido en este móvil). Déjalo encendido, en la wifi" +
                    " y mejor enchufado."
            )
            EnTeleBasica.apuntarEstados(cliente)
        } else {
            MandoTele.forma = forma
            // directo takes precedence over vinoDelDirecto. When neither is set, the generic relay
            // message is used.
            val como = when {
                directo -> "Enviado a $nombre (reproductor de la tele): lo baja la tele" +
                    " directamente."
                EnTeleBasica.vinoDelDirecto -> "$nombre no abre el enlace directo: va" +
                    " retransmitido por este móvil (déjalo encendido y en la wifi)."
                else -> "Enviado a $nombre (reproductor de la tele). Deja este móvil" +
                    " encendido y en la wifi mientras lo ves."
            }
            app.avisar(como)
            // Se queda vigilando cómo va la tele.
            EnTeleBasica.vigilar(app, session, cliente, forma, miCarga, titulo, fichero, posMs, nombre)
        }
    }
}
