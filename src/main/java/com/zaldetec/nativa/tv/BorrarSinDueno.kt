package com.zaldetec.nativa.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Borra de la base las fuentes que quedaron fuera, vuelve a cruzar y sube la versión. */
internal suspend fun borrarSinDueno(fuera: Set<String>) {
    Tv.turno.withLock {
        for (s in fuera) Tv.base.borrarFuente(s)
        // Re-crossing happens under the same lock as the deletions.
        Tv.cruzarYa()
    }
    Canales.olvidar()
    // The version rises on the main thread only after the lock is released.
    withContext(Dispatchers.Main) { Tv.version += 1 }
}
