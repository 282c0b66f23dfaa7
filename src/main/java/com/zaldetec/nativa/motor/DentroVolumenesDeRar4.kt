package com.zaldetec.nativa.motor

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore

// los que faltan: cada uno lee su cabeza, de a cuatro a la vez como mucho
internal class DentroVolumenesDeRar4(private val `$faltan`: Ref.ObjectRef<Iterable<Int>>, private val `$leerParte`: suspend (Int, Long, Int) -> ByteArray, private val `$tamanos`: List<Long>, private val `$leidas`: HashMap<Int, ByteArray>) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Every task starts at once but waits on the four permits.
        val turno = Semaphore(4)
        val prometen = `$faltan`.element.map { k -> k to scope.async(Dispatchers.IO, block = DentroVolumenesDeRar411(turno, k, `$leerParte`, `$tamanos`)) }
        // Only indices listed in faltan get an entry in leidas.
        for ((k, p) in prometen) `$leidas`[k] = p.await()
    }
}
