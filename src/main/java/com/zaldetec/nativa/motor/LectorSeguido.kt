/*
 * Serves the compressed bytes in order from the random-access reader `leer`, fetching them in
 * aligned blocks of `BLOQUE` bytes and keeping the current one in `buf`. `pos` is `base` plus the
 * index into `buf`. `byte_` and `bytes` call `llenar` once `buf` is used up, and it moves `base`
 * past that buffer. With an executor, `llenar` also submits reads for up to `adelante` following
 * blocks and keeps their futures in `pedidos`. `ir` jumps to a new position and cancels futures
 * outside the new window, while `cerrar` cancels all of them.
 */
package com.zaldetec.nativa.motor

import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

/**
 * LECTOR SECUENCIAL con lectura anticipada de los BYTES COMPRIMIDOS
 *
 * funcion `leer(pos, n)` da los bytes que empiezan en `pos`
 * se lee por "bloques"
 */
class LectorSeguido(private val leer: (pos: Long, n: Int) -> ByteArray, private var base: Long, val fin: Long,
    private val hilos: ExecutorService? = null, private val adelante: Int = 0) {

    private var buf = ByteArray(0)
    private var indiceBuf = 0
    private val pedidos = HashMap<Long, Future<ByteArray>>()

    /** lee el bloque n, recortado entre 0 y `fin` */
    private fun bloque(n: Long): ByteArray {
        val i = maxOf(n * BLOQUE, 0L)
        val f = minOf((n + 1) * BLOQUE, fin)
        if (f <= i) return ByteArray(0)
        return leer(i, (f - i).toInt())
    }

    private fun llenar() {
        // avanzar tras el buffer anterior
        base += buf.size; indiceBuf = 0
        if (base >= fin) { fallo("el comprimido se acaba antes de tiempo"); return }
        val bloque = base / BLOQUE
        val nuevo: ByteArray
        if (hilos == null) {
            nuevo = bloque(bloque)
        } else {
            // Capped at the block that holds byte `fin - 1`, so no reads are queued for empty
            // blocks past the end.
            val hasta = minOf(bloque + adelante, (fin - 1) / BLOQUE)
            for (b in bloque..hasta) if (b !in pedidos) pedidos[b] = hilos.submit<ByteArray> { bloque(b) }
            // The task's own exception is rethrown instead of its `ExecutionException` wrapper.
            nuevo = try { pedidos.remove(bloque)!!.get() } catch (e: ExecutionException) { throw e.cause ?: e }
        }
        // After `ir`, `base` need not be block-aligned: for base = BLOQUE + 10 this gives 10, so
        // the first 10 bytes of the block are dropped.
        val yaDado = (base - bloque * BLOQUE).toInt()
        if (nuevo.size <= yaDado) { fallo("no he podido leer el comprimido"); return }
        buf = if (yaDado == 0) nuevo else nuevo.copyOfRange(yaDado, nuevo.size)
    }

    fun byte_(): Int {
        if (indiceBuf >= buf.size) llenar()
        return buf[indiceBuf++].toInt() and 0xFF
    }

    /** copia `n` bytes en `v` a partir de `os` */
    fun bytes(v: ByteArray, os: Int, n: Int) {
        var d = 0
        while (d < n) {
            if (indiceBuf >= buf.size) llenar()
            val c = minOf(n - d, buf.size - indiceBuf)
            System.arraycopy(buf, indiceBuf, v, os + d, c)
            indiceBuf += c; d += c
        }
    }

    fun cerrar() { for (f in pedidos.values) f.cancel(true); pedidos.clear() }

    val pos get() = base + indiceBuf

    fun ir(pos: Long) {
        base = pos; buf = ByteArray(0); indiceBuf = 0
        val n = pos / BLOQUE
        for (b in ArrayList(pedidos.keys)) if (b < n || b > n + adelante) pedidos.remove(b)?.cancel(true)
    }

    companion object { const val BLOQUE = 1 shl 20 }
}
