package com.zaldetec.nativa.pantallas

import com.google.android.gms.cast.framework.CastContext
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * El mando pide "más ligero". Sin motor, antes hay que poder enviar
 * convertido; después se pasa a la forma retransmitida, se convierte
 * en el móvil desde la posición real de la tele y se carga allí.
 * Devuelve null si se cargó; si no, el motivo.
 */
internal suspend fun pasarALigeroLambda(app: App, aviso: String): String? {
    val actividad = app.actividad ?: return "No se ha podido convertir este vídeo en el móvil."
    val sesion = try {
        CastContext.getSharedInstance(actividad).sessionManager.currentCastSession
    } catch (e: Exception) {
        null
    } ?: return "La tele no contesta."
    val cliente = sesion.remoteMediaClient ?: return "La tele no contesta."
    val envio = EnTeleBasica.envio ?: return "No se ha podido convertir este vídeo en el móvil."
    // Sampled once, before anything changes, so the conversion and the load both start from the
    // same point. It is in milliseconds, hence the division by 1000 in the log.
    val muestra = EnTeleBasica.posicionDeVerdad(cliente)
    apuntar("Chromecast: el mando pide «más ligero» por ${muestra / 1000} s")

    if (!Retransmisor.conMotor) {
        // Sin motor hay que arrancar antes el envío convertido.
        val ok = withContext(Dispatchers.IO) { pasarALigeroEnviar(actividad) }
        // Returning here leaves the watcher and the form untouched, since nothing has been
        // switched yet.
        if (!ok) return "No se puede enviar convertido ahora."
    }
    EnTeleBasica.quitarVigia()
    EnTeleBasica.ponerForma(ReglasEnvio.Forma.RETRANSMITIDO)
    MandoTele.forma = ReglasEnvio.Forma.RETRANSMITIDO
    app.avisar(aviso)

    val url = withContext(Dispatchers.IO) {
        pasarALigeroConvertir(app, actividad, muestra)
    }
    // On failure the form stays RETRANSMITIDO; only the message is returned.
    return if (url != null) {
        EnTeleBasica.urlDeAhora = url
        EnTeleBasica.cargar(app, sesion, url, envio.titulo, envio.fichero, muestra, envio.nombre)
        null
    } else "No se ha podido convertir este vídeo en el móvil."
}
