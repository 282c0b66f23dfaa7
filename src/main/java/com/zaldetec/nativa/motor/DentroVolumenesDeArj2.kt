/*
 * Starts one IO coroutine for each volume after the first, then awaits them in volume order and
 * stores each head in cabezas under its index.
 */
package com.zaldetec.nativa.motor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore

// las cabezas de los volúmenes siguientes, de a cuatro a la vez como mucho
internal class DentroVolumenesDeArj2(private val `$tamanos`: List<Long>, private val `$leerParte`: suspend (Int, Long, Int) -> ByteArray, private val `$cabezas`: HashMap<Int, ByteArray>) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val turno = Semaphore(4)
        // With a single volume the range 1 until 1 is empty, so nothing is read and cabezas stays
        // unchanged.
        val prometen = (1 until `$tamanos`.size).map { k -> k to scope.async(Dispatchers.IO, block = DentroVolumenesDeArj211(turno, `$leerParte`, k, `$tamanos`)) }
        for ((k, p) in prometen) `$cabezas`[k] = p.await()
    }
}
