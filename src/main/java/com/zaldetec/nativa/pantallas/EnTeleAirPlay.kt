package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.ui.App
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Vigila una sesión AirPlay cada segundo mientras siga siendo la vigente: suelta el nodo en directo,
 * avisa de que sigue viva si está pausada a ciegas, prueba otra fuente si la tele falla pronto y
 * cierra todo cuando acaba.
 */
internal suspend fun vigilar(
    mia: Int, sesion: AirPlay.Sesion, t0: Long, esDirecto: Boolean, soltado: Ref.BooleanRef,
    convertido: Boolean, nombre: String, app: App,
    q: QueVer, e: Enlace, pos: Double, urls: List<Pair<String, String?>>, k: Int, clave: String?,
) {
    while (true) {
        // Si otra vigilancia o sesión tomó el relevo, esta se retira sin cerrar nada.
        if (mia != EnTeleAirPlay.vez || EnTeleAirPlay.sesion !== sesion) return
        delay(1000)
        // This is measured after the delay, so it is at least about 1000 ms on the first pass.
        val vivMs = System.currentTimeMillis() - t0
        // En directo, pasado el minuto, se suelta el nodo una sola vez.
        if (esDirecto && !soltado.element && vivMs > 61_000L) { soltado.element = true; Retransmisor.soltarParaDirecto() }
        // A ciegas, viva y pausada: se avisa de que sigue viva para no tomarla por inactiva.
        if (sesion.aCiegas && sesion.vivo && sesion.pausado()) {
            Retransmisor.sigueViva()
        }
        // Si la tele falla en el primer minuto y sigue viva, se prueba otra fuente sin cerrar la sesión.
        if (sesion.fallo()) {
            apuntar("AirPlay: la tele ha fallado a los ${vivMs / 1000} s")
            // The `convertido` flag allows only one switch, and only within the first 60 s while
            // the TV still answers. Otherwise the failure is just logged.
            if (!convertido && vivMs < 60_000L && sesion.vivo) {
                // El conmutador corre en el hilo principal.
                withContext(Dispatchers.Main) {
                    vigilarConvertir(app, sesion, nombre, q, e, pos, mia, urls, k, clave)
                }
                // Returning here skips the cleanup at the end, because the live session and relay
                // stay open for the new source.
                return
            }
        }
        if (sesion.acabado()) {
            apuntar("AirPlay: ${if (sesion.vivo) "acabado" else "la tele ya no contesta"} en $nombre")
            withContext(Dispatchers.Main) { vigilarAcabar(app) }
            // `break`, unlike the earlier `return`s, falls through to closing the session and the
            // relay.
            break
        }
    }
    // Solo se suelta la referencia si sigue siendo esta sesión.
    if (EnTeleAirPlay.sesion === sesion) EnTeleAirPlay.sesion = null
    sesion.cerrar(); Retransmisor.cerrar()
}
