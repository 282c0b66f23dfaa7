/*
 * Reads the head of volume k while holding a semaphore permit: 65536 bytes, or the whole volume if
 * it is smaller.
 */
package com.zaldetec.nativa.motor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore

// la cabeza de un volumen, leída con turno del semáforo
internal class DentroVolumenesDeArj211(private val `$turno`: Semaphore, private val `$leerParte`: suspend (Int, Long, Int) -> ByteArray, private val `$k`: Int, private val `$tamanos`: List<Long>) : suspend (CoroutineScope) -> ByteArray {

    override suspend fun invoke(scope: CoroutineScope): ByteArray {
        `$turno`.acquire()
        return try {
            `$leerParte`(`$k`, 0L, minOf(65536L, `$tamanos`[`$k`]).toInt())
        } finally { `$turno`.release() }
    }
}
