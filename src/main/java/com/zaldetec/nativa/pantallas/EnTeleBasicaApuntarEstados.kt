/*
 * Logs each Chromecast player state change while converted video is cast, with the seconds since
 * t0, the stream position and Retransmisor.porDelanteS. The shared IntRef holds the last logged
 * state, so repeated updates with the same state are ignored.
 */
package com.zaldetec.nativa.pantallas

import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import kotlin.jvm.internal.Ref

/** Apunta el estado que informa el Chromecast mientras dura la retransmisión. */
class EnTeleBasicaApuntarEstados(
    private val cliente: RemoteMediaClient,
    private val antes: Ref.IntRef,
    private val t0: Long,
) : RemoteMediaClient.Callback() {
    override fun onStatusUpdated() {
        val mediaStatus = cliente.mediaStatus ?: return
        val estado = mediaStatus.playerState
        // antes is shared by reference, so whoever created it also sees the last logged state.
        if (estado == antes.element) return
        antes.element = estado
        val nombre = when (estado) {
            MediaStatus.PLAYER_STATE_PLAYING -> "reproduciendo"
            MediaStatus.PLAYER_STATE_PAUSED -> "en pausa"
            MediaStatus.PLAYER_STATE_BUFFERING -> "CARGANDO"
            MediaStatus.PLAYER_STATE_IDLE -> "parada"
            else -> estado.toString()
        }
        // Integer division truncates, so a t0 that is 2500 ms in the past is logged as 2 s.
        val seg = (System.currentTimeMillis() - t0) / 1000
        apuntar("Chromecast: (convertido) $nombre a los ${seg} s · posición ${mediaStatus.streamPosition / 1000} s · por delante ${Retransmisor.porDelanteS} s")
        // Se deja la escucha cuando la reproducción se para o ya no se recodifica.
        if (estado == MediaStatus.PLAYER_STATE_IDLE || !Retransmisor.recodificando) {
            cliente.unregisterCallback(this)
        }
    }
}
