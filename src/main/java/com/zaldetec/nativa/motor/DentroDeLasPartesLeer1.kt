/*
 * Serves reads of up to max bytes from a position in a stream made of several parts laid end to
 * end. It maps each position to a part through inicios and tramos, asks leerParte for that slice,
 * and stops early when a read comes back empty.
 */
package com.zaldetec.nativa.motor

import java.io.ByteArrayOutputStream
import kotlin.jvm.internal.Ref

internal class DentroDeLasPartesLeer1(private val `$primera`: ByteArray?, private val `$total`: Ref.LongRef, private val `$inicios`: ArrayList<Long>, private val `$tramos`: List<Pair<Long, Long>>, private val `$leerParte`: suspend (Int, Long, Int) -> ByteArray, private val `$deVolumenes`: String?) : suspend (Long, Int) -> ByteArray {

    override suspend fun invoke(desde: Long, max: Int): ByteArray {

        // se pide lo del principio y ya está entero en lo leído: se copia

        val primera = `$primera`
        // The read-ahead first bytes are copied only when there are no volumes to join, the read
        // starts at zero and it fits inside them.
        if (primera != null && `$deVolumenes` == null && desde == 0L && max <= primera.size) return primera.copyOf(max)
        val out = ByteArrayOutputStream(maxOf(0, max))
        var pos = desde
        // The end is capped at the known total, so a read past it returns fewer bytes.
        val fin = minOf(`$total`.element, desde + max)
        while (pos < fin) {
            val i = `$inicios`.indexOfLast { it <= pos }
            val deDondeEnElter = pos - `$inicios`[i]
            // Each pass stops at the end of the slice or of the request: with inicios [0, 100],
            // tramos [(10, 100), (0, 50)], desde 90 and max 30, part 0 gives 10 bytes at 100, then
            // part 1 gives 20 at 0.
            val hasta = minOf(fin - pos, `$tramos`[i].second - deDondeEnElter).toInt()
            val elDela = `$tramos`[i].first + deDondeEnElter
            val data = `$leerParte`(i, elDela, hasta)
            // An empty read ends the loop, so the result can be short.
            if (data.isEmpty()) break
            out.write(data, 0, minOf(data.size, hasta))
            pos += minOf(data.size, hasta).toLong()
        }
        return out.toByteArray()
    }
}
