package com.zaldetec.nativa.reproductor

import kotlin.text.Charsets

/**
 * Decide si un AVI tiene que ir a FFmpeg mirando sus primeros trozos.
 *
 * `leer(posición, tamaño)` devuelve los octetos o null si no se pueden leer.
 */
object Avi {

    /** Tope de trozos que se recorren. */
    private const val TROZOS_MAXIMOS = 64

    /** Tope de octetos que se leen de la cabecera hdrl. */
    private const val CABECERA_MAXIMA = 1 shl 20

    /**
     * true si la cabecera lleva "odml" o "indx", o si los datos (movi) empiezan con una lista
     * "rec ".
     */
    fun paraFfmpeg(leer: (posicion: Long, limite: Int) -> ByteArray?): Boolean {
        // A file too short for 12 bytes, or without the RIFF/AVI header, is not sent to FFmpeg.
        val primero = leer(0L, 12) ?: return false
        if (texto(primero, 0) != "RIFF" || texto(primero, 8) != "AVI ") return false
        var pos = 12L
        for (vuelta in 0 until TROZOS_MAXIMOS) {
            val trozo = leer(pos, 12) ?: return false
            val id = texto(trozo, 0)
            val tamaño = le32(trozo, 4)
            when (id) {
                "LIST" -> when (texto(trozo, 8)) {
                    "hdrl" -> {
                        // The 4 skipped bytes are the list type already read, and the read is
                        // capped at 1 MiB. For example, a size of 100 reads 96 bytes.
                        val datos = leer(pos + 12, minOf(tamaño - 4, CABECERA_MAXIMA.toLong()).toInt().coerceAtLeast(0))
                            ?: return false
                        if (contiene(datos, "odml") || contiene(datos, "indx")) return true
                    }
                    "movi" -> {
                        val datos = leer(pos + 12, 12) ?: return false
                        // Only the first item inside movi decides, and nothing after it is read.
                        return texto(datos, 0) == "LIST" && texto(datos, 8) == "rec "
                    }
                    // Otros LIST se saltan
                }
                else -> { /* JUNK y demás: se saltan también */ }
            }
            if (tamaño < 0 || tamaño > Int.MAX_VALUE) return false
            // For example, an odd size of 13 advances 8 + 13 + 1 = 22 bytes.
            pos += 8 + tamaño + (tamaño and 1) // los trozos van alineados al par
        }
        // After 64 chunks with no verdict, the answer is false.
        return false
    }

    private fun le32(b: ByteArray, i: Int): Long =
        ((b[i].toLong() and 0xFF)) or
            ((b[i + 1].toLong() and 0xFF) shl 8) or
            ((b[i + 2].toLong() and 0xFF) shl 16) or
            ((b[i + 3].toLong() and 0xFF) shl 24)

    private fun texto(b: ByteArray, i: Int): String = String(b, i, 4, Charsets.ISO_8859_1)

    private fun contiene(b: ByteArray, sub: String): Boolean {
        val s = sub.toByteArray(Charsets.ISO_8859_1)
        // When b is shorter than sub, the range is empty and the result is false.
        for (i in 0..b.size - s.size) {
            var ok = true
            for (j in s.indices) if (b[i + j] != s[j]) {
                ok = false; break
            }
            if (ok) return true
        }
        return false
    }
}
