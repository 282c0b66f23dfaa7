package com.zaldetec.nativa.motor

import com.zaldetec.nativa.motor.Dentro.volumenesDeRarCabeza
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore

// la cabeza de uno de los volúmenes que faltan, leída con turno del semáforo
internal class DentroVolumenesDeRar411(private val `$turno`: Semaphore, private val `$k`: Int, private val `$leerParte`: suspend (Int, Long, Int) -> ByteArray, private val `$tamanos`: List<Long>) : suspend (CoroutineScope) -> ByteArray {

    override suspend fun invoke(scope: CoroutineScope): ByteArray {
        `$turno`.acquire()
        // The permit is released even when reading the head throws, so queued reads can proceed.
        return try { volumenesDeRarCabeza(`$leerParte`, `$tamanos`, `$k`) } finally { `$turno`.release() }
    }
}
