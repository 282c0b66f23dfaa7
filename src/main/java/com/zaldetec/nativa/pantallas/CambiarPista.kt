package com.zaldetec.nativa.pantallas

import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.CastContext
import com.zaldetec.nativa.ui.App

/** Cambia la pista de audio o de subtítulos en la tele. «no» apaga ahí mismo los
 *  subtítulos; cualquier otra recarga el vídeo donde iba. Devuelve el error, o null. */
suspend fun cambiarPista(app: App, p: PistaTele): String? {
    val actividad = app.actividad ?: return "No se ha podido cambiar en la tele."
    val session =
        try {
            CastContext.getSharedInstance(actividad).sessionManager.currentCastSession
        } catch (e: Exception) { null }
            ?: return "La tele no contesta."
    val cliente = session.remoteMediaClient ?: return "La tele no contesta."

    val envio = EnTeleBasica.envio ?: return "No se ha podido cambiar en la tele."
    // Read before any change, so a reload resumes here; it is in milliseconds, so 95000 is logged
    // as 95 s.
    val en = EnTeleBasica.posicionDeVerdad(cliente)

    if (PistasTele.elegir(p.clave)) {
        apuntar("Chromecast: el mando pide «${p.texto}» (${p.clave}) por ${en / 1000} s")
        if (p.clave == "no") {
            // Se quitan de las activas todas las pistas de texto.
            val textos = (cliente.mediaInfo?.mediaTracks
                ?.filter { it.type == MediaTrack.TYPE_TEXT }
                ?.map { it.id }).orEmpty()
            val activas = (cliente.mediaStatus?.activeTrackIds?.toList()).orEmpty()
            // Keeps every active non-text track, such as audio, and drops only text ones; with no
            // media status an empty list is sent.
            cliente.setActiveMediaTracks(activas.filter { it !in textos }.toLongArray())
                .setResultCallback(EnTeleBasicaSinSubtitulos)
            EnTeleBasica.subsDeAhora = null
            return null
        }
        // Any key other than «no» reloads the video at en with the chosen track.
        return EnTeleBasica.recargar(app, actividad, session, cliente, envio, en, p.esAudio)
    }
    return "No se ha podido cambiar en la tele."
}
