package com.zaldetec.nativa.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Rehace los cruces de canales con el turno tomado, olvida los canales
 * guardados y vuelve a leer las fuentes cruzadas. Si el cruce falla, no se
 * relee ninguna.
 */
internal suspend fun recruzarCanales() {
    val vistos = try {
        // The lock is held only while crossing.
        Tv.turno.withLock { Tv.cruzarYa() }
    } catch (_: Exception) {
        // On failure nothing is reread, but the cache is still cleared and the main thread is
        // told.
        emptySet()
    }
    Canales.olvidar()
    withContext(Dispatchers.Main) { TvViewModel.recruzarEnMain() }
    Tv.releer(vistos)
}
