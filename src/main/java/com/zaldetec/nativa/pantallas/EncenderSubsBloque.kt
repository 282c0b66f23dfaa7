package com.zaldetec.nativa.pantallas

import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import kotlinx.coroutines.delay

/**
 * Enciende la primera pista de texto que trae el propio archivo; lo intenta
 * hasta 20 veces, cada 500 ms.
 */
internal suspend fun encenderSubsBloque(client: RemoteMediaClient) {
    // 20 tries at 500 ms wait up to 10 s for the receiver to report its tracks.
    repeat(20) {
        val pistas = client.mediaInfo?.mediaTracks
        val texto = pistas?.firstOrNull { it.type == MediaTrack.TYPE_TEXT }
        if (texto != null) {
            val id = texto.id
            // se conservan las pistas ya activas y se añade la del archivo
            val actuales = client.mediaStatus?.activeTrackIds?.toList() ?: emptyList()
            // If the track is already active, nothing is sent, so repeated calls change nothing.
            if (id in actuales) {
                apuntar("Chromecast: subtítulos del archivo, ya puestos (${texto.name})")
                return
            }
            client.setActiveMediaTracks(actuales.plus(id).toLongArray())
                .setResultCallback(EncenderSubsResultCallback(texto))
            return
        }
        delay(500)
    }
    // Reached only when no matching track appeared in any try.
    apuntar("Chromecast: la tele no dice que tenga los subtítulos del archivo")
}
