package com.zaldetec.nativa.tv

import java.io.Reader
import java.io.StringReader

/**
 * Lector de texto JSON que va tomando el flujo por partes. Con cadaUno se
 * recorre la lista u objeto de arriba valor por valor, sin guardarlo entero.
 */
class LectorJson(
    private val r: Reader,
    private val topeCaracteres: Long = Long.MAX_VALUE,   // Límite de caracteres recorridos
    private val topeValores: Long = Long.MAX_VALUE       // Límite de valores JSON: cada {} [] "x" 1 true cuenta 1
) {
    companion object {
        const val TOPE_TEXTO = 64 * 1024  // 64K caracteres guardados por texto
        const val HONDO_MAXIMO = 64       // Límite de profundidad

        /**
         * Lee una clave del mapa como número entero, venga como número, como
         * texto o como verdadero o falso (que valen 1 y 0). Si no está o no
         * sirve, da null.
         */
        fun entero(map: Map<*, *>, s: String): Long? = when (val v = map[s]) {
            is Long -> v
            is Double -> v.toLong()
            is String -> v.trim().toDoubleOrNull()?.toLong()
            is Boolean -> if (v) 1L else 0L
            else -> null
        }

        /**
         * Lo que hay detrás de esa clave como texto simple. Un número decimal
         * sin fracción que cabe en un Long sale como entero, sin su parte
         * decimal. Si no está, da texto vacío.
         */
        fun texto(map: Map<*, *>, s: String): String {
            val v = map[s] ?: return ""
            // For example, 3.0 gives "3" and 3.5 gives "3.5".
            return if (v is Double && v == Math.floor(v) && v >= Long.MIN_VALUE.toDouble() &&
                v < Long.MAX_VALUE.toDouble()) v.toLong().toString() else v.toString()
        }
    }

    // Buffer chico cuando la fuente ya es un StringReader
    private val buf = CharArray(if (r is StringReader) 2048 else 65_536)
    private var pos = 0
    private var hay = 0
    private var fin = false
    private var hondo = 0
    private var valores = 0L
    private var leidos = 0L
    private var contado = false  // true si este char ya fue contado

    fun valor(): Any? {
        blancos()
        // Each value is counted before its first char is checked, so even a value that fails still
        // adds to valores.
        if (++valores > topeValores) throw FalloJson("Es demasiado grande para leerlo.")
        if (mirar() == -1) throw FalloJson("Fin del texto antes de tiempo")
        return when (mirar().toChar()) {
            '{' -> dentro { objeto() }
            '[' -> dentro { lista() }
            '"' -> texto()
            't' -> { palabra("true"); true }
            'f' -> { palabra("false"); false }
            'n' -> { palabra("null"); null }
            else -> if (mirar().toChar() == '-' || mirar().toChar() in '0'..'9') numero()
            else throw FalloJson("Carácter inesperado en $leidos")
        }
    }

    /**
     * Contador de profundidad para objetos y listas anidados.
     */
    private inline fun <T> dentro(bloque: () -> T): T {
        if (++hondo > HONDO_MAXIMO) throw FalloJson("Demasiados niveles uno dentro de otro en $leidos")
        // The finally block restores the depth even when a nested value throws.
        try { return bloque() } finally { hondo-- }
    }

    /** Salta espacios, tabuladores, saltos de línea y la marca BOM. */
    private fun blancos() {
        while (true) {
            when (mirar()) {
                // 0xFEFF is skipped wherever blanks are allowed, not only at the start.
                9, 10, 13, 32, 0xFEFF -> tomar()
                else -> return
            }
        }
    }

    private fun mirar(): Int {
        if (pos >= hay) {
            if (fin) return -1
            val n = r.read(buf)
            // A read that returns 0 also counts as end of input, so a source that returns 0 cannot
            // make this loop spin.
            if (n <= 0) { fin = true; hay = 0; pos = 0; return -1 } // read()==0 también se toma como fin
            hay = n; pos = 0
        }
        // Contar únicamente la primera vez que se mira este char
        if (!contado) {
            contado = true
            leidos++
            if (leidos > topeCaracteres) throw FalloJson("Es demasiado grande para leerlo.")
        }
        return buf[pos].code
    }

    private fun tomar(): Int {
        val c = mirar()
        if (c != -1) {
            pos++
            contado = false  // Resetear flag para próximo char
        }
        return c
    }

    private fun esperar(c: Char) { blancos(); if (tomar() != c.code) throw FalloJson("Se esperaba «$c» en el carácter $leidos") }
    private fun palabra(s: String) { for (c in s) if (tomar() != c.code) throw FalloJson("Se esperaba «$s» en $leidos") }

    private fun objeto(): Map<String, Any?> {
        esperar('{'); val m = LinkedHashMap<String, Any?>()
        blancos(); if (mirar().toChar() == '}') { tomar(); return m }
        var t: Int
        // For a repeated key, the later value replaces the earlier one and keeps the first key's
        // place in the order.
        do { blancos(); val k = texto(); esperar(':'); m[k] = valor(); blancos(); t = tomar() }
        while (t == ','.code)
        // A trailing comma fails earlier, in texto(), because it then expects a quote.
        if (t != '}'.code) throw FalloJson("Objeto mal cerrado en $leidos")
        return m
    }

    private fun lista(): List<Any?> {
        val l = ArrayList<Any?>()
        cadaUno { l.add(it) }
        return l
    }

    /** Lee un texto entre comillas; pasado TOPE_TEXTO sigue leyendo pero ya no guarda. */
    private fun texto(): String {
        esperar('"')
        val b = StringBuilder()
        while (true) {
            val c = tomar()
            // This check runs before the char is added, so the text stops growing at exactly
            // TOPE_TEXTO chars. Reading goes on to the closing quote so the stream stays in step.
            val candado = b.length < TOPE_TEXTO
            when {
                c == -1 -> throw FalloJson("Texto sin cerrar")
                c == '"'.code -> return b.toString()
                c == '\\'.code -> {
                    when (val e = tomar()) {
                        'n'.code -> { if (candado) b.append('\n') }
                        't'.code -> { if (candado) b.append('\t') }
                        'r'.code -> { if (candado) b.append('\r') }
                        'b'.code -> { if (candado) b.append('\b') }
                        'f'.code -> { if (candado) b.append('\u000c') }
                        'u'.code -> {
                            val cp = CharArray(4) { tomar().toChar() }
                            if (candado) b.append(String(cp).toIntOrNull(16)?.toChar() ?: '?')
                        }
                        -1 -> throw FalloJson("Texto sin cerrar")
                        else -> { if (candado) b.append(e.toChar()) }
                    }
                }
                else -> {
                    if (candado) b.append(c.toChar())
                }
            }
        }
    }

    /**
     * The outer list or object skips dentro and is not counted in topeValores. For a top value
     * that is not a container, proceso is never called.
     */
    fun cadaUno(proceso: (Any?) -> Unit) {
        blancos()
        when (mirar().toChar()) {
            '{' -> { tomar(); blancos(); if (mirar().toChar() == '}') { tomar(); return }
                var t: Int
                // Object keys are read and dropped, so only the values reach proceso.
                do { blancos(); texto(); esperar(':'); proceso(valor()); blancos(); t = tomar() }
                while (t == ','.code)
                if (t != '}'.code) throw FalloJson("Objeto mal cerrado en $leidos") }
            '[' -> { tomar(); blancos(); if (mirar().toChar() == ']') { tomar(); return }
                var t: Int
                do { proceso(valor()); blancos(); t = tomar() }
                while (t == ','.code)
                if (t != ']'.code) throw FalloJson("Lista mal cerrada en $leidos") }
            else -> valor()
        }
    }

    private fun numero(): Number {
        val sb = StringBuilder()
        while (true) {
            val c = mirar()
            if (c == '-'.code || c == '+'.code || c == '.'.code || c == 'e'.code || c == 'E'.code ||
                c in '0'.code..'9'.code)
            {
                // Sólo se guardan los primeros 64 caracteres del número
                if (sb.length < 64) sb.append(c.toChar())
                tomar()
            } else break
        }
        val s = sb.toString()
        // For example, "12" gives 12L, "1e3" gives 1000.0, and "99999999999999999999" overflows
        // Long and gives 1.0E20. Unreadable text such as "--" gives 0L.
        return if ('.' in s || 'e' in s || 'E' in s) s.toDoubleOrNull() ?: 0.0 else s.toLongOrNull() ?: s.toDoubleOrNull() ?: 0L
    }
}
