package com.zaldetec.nativa.tv

import java.io.Reader

/**
 * Lector de líneas con tope de caracteres por línea. Usa un buffer propio en vez de
 * BufferedReader, cuyo readLine() crece sin límite mientras no aparezca el fin de
 * línea. Una línea más larga que [tope] se sigue leyendo hasta su fin, pero solo se
 * conservan sus primeros [tope] caracteres. Acepta `\n`, `\r` y `\r\n`.
 */
class LineasConTope(private val r: Reader, private val tope: Int = TOPE) {
    companion object { const val TOPE = 256 * 1024 }
    private val buf = CharArray(64 * 1024)
    private var cargados = 0
    private var posicion = 0
    private var fin = false
    private var trasCr = false

    /** Siguiente línea del archivo, o null si se acabó. No cierra [r] (lo controla el llamador). */
    fun siguiente(): String? {
        val linea = StringBuilder()
        var es = false
        while (true) {
            if (posicion >= cargados) {
                // At the end, the last line without a terminator is returned only if it holds
                // characters. A trailing line break adds no empty line.
                if (fin) return if (es) linea.toString() else null
                cargados = r.read(buf)
                posicion = 0
                // Both -1 and 0 from read mark the end of input.
                if (cargados <= 0) { cargados = 0; fin = true }
                continue
            }
            val c = buf[posicion++]
            // trasCr survives refills and calls, so a "\r\n" split across two reads still ends
            // only one line.
            if (trasCr) { trasCr = false; if (c == '\n') continue }
            if (c == '\n') return linea.toString()
            if (c == '\r') { trasCr = true; return linea.toString() }
            es = true
            if (linea.length < tope) linea.append(c)
        }
    }
}
