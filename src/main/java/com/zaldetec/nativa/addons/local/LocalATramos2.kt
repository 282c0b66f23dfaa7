/*
 * Downloads bytes from escritor.desde up to total through leer, in chunks fetched on the IO
 * dispatcher, and writes them to escritor in request order. invoke keeps a FIFO queue of pending
 * fetches, awaits and writes the oldest, reports to the watcher and saves progress about once a
 * second.
 */
package com.zaldetec.nativa.addons.local

import java.io.ByteArrayOutputStream
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Replaces only the downloaded position of a saved entry.
 */
internal fun copiarPos(pos: Long, guardado: Local.Guardado): Local.Guardado = guardado.copy(bajado = pos)

internal class LocalATramos2(
    private val escritor: CajaLocal.Escritor,
    private val total: Long,
    private val id: String,
    private val leer: (pos: Long, max: Int) -> ByteArray,
) {
    // Pide un tramo en segundo plano; hasta 3 intentos con espera creciente entre ellos
    private fun pedirTramo(scope: CoroutineScope, pos: Long, n: Int): Deferred<ByteArray> = scope.async(Dispatchers.IO) {
        // Holds the last failure so it can be rethrown after the third attempt fails.
        var ultimo: IOException? = null
        repeat(3) { intento ->
            if (intento > 0) delay((intento * 2000).toLong())
            try {
                val tramo = java.io.ByteArrayOutputStream(n)
                // leer may return fewer bytes than asked, so it is called again until exactly n
                // bytes are collected.
                while (tramo.size() < n) {
                    val p = pos + tramo.size()
                    val bytes = leer(p, n - tramo.size())
                    // An empty read counts as a failed attempt, and the next attempt restarts the
                    // whole chunk from pos.
                    if (bytes.isEmpty()) throw IOException("No da más")
                    tramo.write(bytes)
                }
                return@async tramo.toByteArray()
            } catch (e: IOException) {
                ultimo = e
            }
        }
        throw ultimo ?: IOException("No da más")
    }

    suspend operator fun invoke(scope: CoroutineScope) {
        // pedido is the next offset to request and escrito the next to write; both start at the
        // resume point.
        var pedido = escritor.desde
        var escrito = escritor.desde
        val cola = ArrayDeque<Pair<Int, Deferred<ByteArray>>>()
        var t = System.currentTimeMillis()
        val vigia = Local.Vigia()
        vigia.mirado = escritor.desde
        while (escrito < total) {
            // Stops with a cancellation exception before any new chunk is requested.
            scope.coroutineContext.ensureActive()
            // Mientras se reproduce algo que no se está viendo, solo un tramo en vuelo
            val enCola = if (Local.reproduciendo.invoke() && !Local.viendo) 1 else 4
            while (cola.size < enCola && pedido < total) {
                Local.cederAlVideo()
                // tramos de 4 MiB
                val n = minOf(4194304L, total - pedido).toInt()
                cola.addLast(n to pedirTramo(scope, pedido, n))
                pedido += n
            }
            // Taking the oldest fetch first keeps writes in offset order even when a later chunk
            // finishes sooner.
            val (n, diferido) = cola.removeFirst()
            val bytes = diferido.await()
            // A short chunk aborts the download instead of leaving a gap in the output.
            if (bytes.size != n) throw IOException("La descarga se ha cortado")
            escritor.escribir(bytes, 0, bytes.size)
            escrito += bytes.size
            Local.vigilar(vigia, escrito)
            if (System.currentTimeMillis() - t > 1000) {
                t = System.currentTimeMillis()
                // Progress is saved at most about once a second, so bytes written in the final
                // second are not recorded here.
                Local.cambiar(id) { it.copy(bajado = escrito) }
            }
        }
    }
}
