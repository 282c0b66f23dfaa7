package com.zaldetec.nativa.datos

import kotlinx.coroutines.sync.withLock

/** Scrobble en orden y sin solaparse: tras un "stop" aceptado se anota en finScrobble la hora del fin
 *  para ese servicio y esa clave. */
suspend fun Seguimiento.scrobble(servicios: List<Seguimiento.Servicio>, accion: String, clave: String, pct: Double) {
    // The lock runs concurrent calls one after another, so a start and a stop never interleave.
    enOrden.withLock {
        servicios.forEach { s ->
            try {
                // Two decimals: 45.678 becomes 45.68.
                val p = Math.round(100 * pct) / 100.0
                if (s.scrobble(accion, clave, p) && accion == "stop") finScrobble[s.k + "|" + clave] = System.currentTimeMillis() / 1000
            } catch (e: Caducado) { Seguimiento.caducado(s) }
            catch (e: Exception) { Log.i("PlayerStream", "${s.nombre}: scrobble $accion sin conexión (${e.message})") }
        }
    }
}
