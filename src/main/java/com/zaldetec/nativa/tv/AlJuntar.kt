package com.zaldetec.nativa.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Recuenta cada fuente bajo el turno (los fallos se ignoran) y sigue en el hilo principal. */
internal suspend fun alJuntar() {
    try {
        Tv.turno.withLock { Tv.contarDeCadaFuente() }
    } catch (_: Exception) {
    }
    // Runs whether or not the recount succeeded.
    Canales.olvidar()
    withContext(Dispatchers.Main) { incrementarVersion() }
}
