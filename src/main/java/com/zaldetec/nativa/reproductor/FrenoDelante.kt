package com.zaldetec.nativa.reproductor

import java.util.ArrayDeque
import java.util.HashMap

/**
 * Freno de la carga por delante: pide esperar cuando lo cargado y aún no
 * alcanzado por la posición pasa de maxBytes, o cuando todas las claves
 * van más de maxUs por delante de la posición.
 */
class FrenoDelante(
    private val maxUs: Long = 15_000_000L, // 15 s de vídeo por delante
    private val maxBytes: Long = 48 * 1024 * 1024
) {
    private var bytes = 0L
    private val dados = ArrayDeque<LongArray>() // [tiempoUs, tamaño]
    private val ultimoDe = HashMap<Int, Long>()

    fun dado(clave: Int, tiempoUs: Long, tamano: Int) {
        dados.addLast(longArrayOf(tiempoUs, tamano.toLong()))
        bytes += tamano
        // Each key keeps its latest time. The brake looks at the smallest of these, so it stops
        // only when even the slowest key is more than maxUs ahead.
        ultimoDe[clave] = maxOf(ultimoDe[clave] ?: Long.MIN_VALUE, tiempoUs)
    }

    fun esperar(ahoraUs: Long): Boolean {
        if (ahoraUs < 0) return false // nada aún
        // Se descuenta lo que la posición ya ha alcanzado.
        while (dados.isNotEmpty() && dados.first[0] <= ahoraUs) {
            val quitado = dados.pollFirst()
            bytes -= quitado[1]
        }
        if (bytes > maxBytes) return true
        val masAtras = ultimoDe.values.minOrNull() ?: return false
        return masAtras - ahoraUs > maxUs
    }

    fun vaciar() {
        dados.clear(); ultimoDe.clear(); bytes = 0
    }
}
