package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.ui.App
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Convierte el vídeo en este móvil, prueba si la tele lo abre y, si lo abre, pasa el mando
 * a la tele y se queda vigilando; si no, avisa de quién falló y suelta la sesión.
 */
suspend fun convertirEnTele(
    app: App, mia: Int, sesion: AirPlay.Sesion, nombre: String, pos: Double,
    q: QueVer, enlace: Enlace,
) {
    val tele = app.actividad
    // Set from the conversion callback; the probe polls it, and it also decides whether the phone
    // gets the blame.
    val aire = AtomicBoolean(false)
    val serLocal = if (tele == null || !Retransmisor.activo) null
        else withContext(Dispatchers.IO) { EnTeleAirPlay.enTrozos(app, tele, pos, true, { aire.set(true) }) }
    // mia is this send's turn; if vez moved on while converting, a newer send owns the tele.
    if (mia != EnTeleAirPlay.vez) return   // otro envío se echó encima: esto ya no manda
    Retransmisor.soloDirecto = false
    // No local server or a dead session fails without asking the tele; otherwise the probe waits
    // up to 60_000 ms.
    val prueba = if (serLocal == null || !sesion.vivo) EnTeleAirPlay.Prueba.NO
        else EnTeleAirPlay.probar(app, sesion, nombre, serLocal, pos, 60_000L, mia) { aire.get() }
    if (prueba == EnTeleAirPlay.Prueba.VA) {
        MandoTele.forma = ReglasEnvio.Forma.RETRANSMITIDO
        MandoTele.abrir(app, nombre, q, enlace, EnTeleAirPlay.control(app, sesion))
        app.avisar("Enviado a $nombre (convertido en este móvil). Déjalo encendido, en la wifi y mejor enchufado.")
        EnTeleAirPlay.vigilar(app, sesion, nombre, q, enlace, pos, mia, true)
        return
    }
    if (mia != EnTeleAirPlay.vez) return   // otro envío se lo llevó mientras esto miraba
    if (prueba == EnTeleAirPlay.Prueba.NO) {
        // El aviso dice a quién culpar: al móvil si no llegó a convertir o se rindió.
        when (ReglasAirPlay.alNoConvertir(serLocal == null || aire.get(), sesion.vivo)) {
            ReglasAirPlay.AlNoConvertir.MOVIL -> app.avisar("No se ha podido convertir este vídeo en el móvil.", true)
            ReglasAirPlay.AlNoConvertir.TELE -> app.avisar("$nombre no ha abierto el vídeo convertido.", true)
            ReglasAirPlay.AlNoConvertir.SIN_TELE -> app.avisar("La tele no contesta.", true)
        }
    }
    EnTeleAirPlay.soltar(sesion) // no se pudo: se suelta la sesión
}
