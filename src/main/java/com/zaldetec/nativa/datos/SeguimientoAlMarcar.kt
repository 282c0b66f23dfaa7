package com.zaldetec.nativa.datos

import android.os.SystemClock
import kotlinx.coroutines.delay

/**
 * Manda las marcas apuntadas juntas tras un ratito quieto, agrupadas
 * por el perfil que marcó. Sigue mandando mientras queden pendientes.
 */
internal suspend fun marcarPendientes() {
        // Seguimiento.alMarcar apunta cada marca y solo quien pone «marcando» lanza esta tarea.
        var lanzarAlSalir = false
        try {
            while (true) {
                while (true) {
                    // Waits until 1500 ms have passed since ultimaMarca; e.g. 1000 ms ago means
                    // 500 ms more. Checks again after each delay.
                    val espera = 1500L - (SystemClock.elapsedRealtime() - Seguimiento.ultimaMarca)
                    if (espera > 0) delay(espera) else break
                }
                val agrupados = synchronized(Seguimiento.pendMarcar) {
                    Seguimiento.pendMarcar.toMap().also { Seguimiento.pendMarcar.clear() }
                }.entries.groupBy({ it.value.second }, { it.key to it.value.first })
                for ((perfilGr, lote) in agrupados) {
                    try { 
                    // A failing profile is logged and does not stop the others; its batch is not
                    // queued again.
                    Seguimiento.mandarMarcas(perfilGr, lote)  } catch (e: Exception) { Log.w("PlayerStream", "Seguimiento, lo marcado: ${e.message}") }
                }
                synchronized(Seguimiento.pendMarcar) {
                    // Checking for emptiness and clearing the flag under one lock means new items
                    // always find a drainer.
                    if (Seguimiento.pendMarcar.isEmpty()) { Seguimiento.marcando = false; lanzarAlSalir = true } // nadie para pasar la bola
                }
                if (lanzarAlSalir) return
            }
        } finally {
            // Si algo de arriba lanza una excepción, hay que soltar el
            // "marcando" igual. Si no, se queda trabado en true y nunca más se
            // vuelven a mandar marcas.
            if (!lanzarAlSalir) synchronized(Seguimiento.pendMarcar) { Seguimiento.marcando = false }
        }
}
