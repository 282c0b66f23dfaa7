package com.zaldetec.nativa.tv

import java.io.Reader
import java.io.StringReader

/**
 * Parser XML pull-style, streaming, sobre un [Reader].
 *
 * Pensado para el EPG en formato XMLTV: se procesa a medida que llega, sin
 * cargar el documento entero en memoria.
 *
 * Soporta el subconjunto que usa XMLTV: elementos con atributos, texto
 * (con entidades básicas &amp; &lt; &gt; &quot; &apos; &#NN; &#xNN;),
 * comentarios, secciones `<![CDATA[...]]>`, declaraciones y `<!DOCTYPE ...>`.
 * No valida DTD ni namespaces (los nombres con prefijo se devuelven tal cual,
 * p. ej. `ns:elemento`); los parsers pueden filtrarlos si lo necesitan.
 */
class LectorXml(private val r: Reader) {

    /** Evento emitido por el lector. */
    sealed class Evento {
        class Abre(
            val nombre: String,
            val atributos: Map<String, String>,
            val sola: Boolean
        ) : Evento()
        class Cierra(val nombre: String) : Evento()
        class Texto(val texto: String) : Evento()
    }

    // Buffer de lectura: 2 K para un StringReader, 64 K para el resto.
    private val buf = if (r is StringReader) CharArray(2048) else CharArray(64 * 1024)
    private var pos = 0
    private var hay = 0
    private var fin = false

    // StringBuilder reutilizado para armar nombres de etiqueta sin
    // alocaciones intermedias por cada `nombre()`.
    private val sb = StringBuilder()

    private fun mirar(): Int {
        if (pos >= hay) {
            if (fin) return -1
            val n = r.read(buf, 0, buf.size)
            if (n <= 0) { fin = true; hay = 0; pos = 0; return -1 }
            hay = n; pos = 0
        }
        return buf[pos].code
    }

    private fun tomar(): Int {
        val c = mirar()
        if (c != -1) pos++
        return c
    }

    /** Avanza mientras el carácter actual sea espacio en blanco. */
    private fun blancos() {
        while (true) {
            val c = mirar()
            if (c == ' '.code || c == '\n'.code || c == '\r'.code || c == '\t'.code) tomar()
            else break
        }
    }

    /** Consume caracteres mientras [cond] siga siendo true. 1er arg = código del char. */
    private inline fun armar(cond: (Int) -> Boolean): String {
        sb.setLength(0)
        while (true) {
            val c = mirar()
            if (c == -1 || !cond(c)) break
            sb.append(c.toChar())
            tomar()
            // Evita crecer sin límite con un nombre nunca terminado.
            if (sb.length > 200) break
        }
        return sb.toString()
    }

    /** Lee texto hasta el próximo `<` (o EOF). Sólo se conservan los primeros
     *  [TOPE_TEXTO] caracteres; el resto se descarta. */
    private fun textoHasta(): String {
        val out = StringBuilder()

        fun acumular(from: Int, to: Int) {
            // Trasvase por bloque al StringBuilder, no carácter a carácter.
            val restante = TOPE_TEXTO - out.length
            if (restante > 0) out.append(buf, from, minOf(restante, to - from))
            pos = to
        }

        while (true) {
            if (mirar() == -1) break
            var p = pos
            while (p < hay && buf[p] != '<') p++
            if (p > pos) acumular(pos, p)
            if (p >= hay) continue // buffer agotado sin '<': refill
            break                  // '<' hallado: fin del texto
        }
        return entidades(out.toString())
    }

    /** Salta una sección `<!DOCTYPE ...>` (incluido subconjunto interno `[...]`). */
    private fun saltarDoctype() {
        var prof = 0
        while (true) {
            val c = tomar()
            if (c == -1) return
            when (c) {
                '['.code -> prof++
                ']'.code -> prof--
                '>'.code -> if (prof <= 0) return
            }
        }
    }

    /**
     * Avanza hasta encontrar el terminador indicado, consumiéndolo. No lee
     * más allá del terminador, así que en `<!--Anuncios--><programme ...>`
     * el `<programme>` no se traga.
     */
    private fun saltarHasta(fin: String) {
        if (fin.length == 1) {
            val c = fin[0]
            while (true) {
                val x = tomar()
                if (x == -1 || x == c.code) break
            }
            return
        }
        val ventana = StringBuilder()
        while (true) {
            val c = tomar()
            if (c == -1) break
            ventana.append(c.toChar())
            if (ventana.length > fin.length) ventana.deleteCharAt(0)
            if (ventana.length == fin.length && ventana.toString() == fin) break
        }
    }

    /** Lee atributos de un tag hasta `>` o `/>`. Devuelve true si el tag cierra solo. */
    private fun atributos(into: MutableMap<String, String>): Boolean {
        while (true) {
            blancos()
            val c = mirar()
            when {
                c == '>'.code -> { tomar(); return false }
                c == '/'.code -> {
                    tomar()
                    if (mirar() == '>'.code) { tomar(); return true }
                    // `/` suelto sin `>`: seguir.
                    continue
                }
                c == -1 -> return true // EOF en medio de un tag
            }
            val key = nombre()
            if (key.isEmpty()) { tomar(); continue } // carácter inesperado, consumir y seguir
            blancos()
            if (mirar() == '='.code) tomar() else {
                if (into.size < TOPE_ATRIBUTOS) into[key] = ""
                continue
            }
            blancos()
            val quote = mirar()
            val value = if (quote == '"'.code || quote == '\''.code) {
                tomar()
                leerHasta(quote.toChar().toString())
            } else {
                // Valor sin comillas: leer hasta blanco, `/` o `>`.
                nombreSinComillas()
            }
            // Tope de atributos por etiqueta.
            if (into.size < TOPE_ATRIBUTOS || into.containsKey(key)) into[key] = entidades(value)
        }
    }

    /** Lee hasta encontrar `fin`, consumiéndolo. Tope defensivo [TOPE_TEXTO]. */
    private fun leerHasta(fin: String): String {
        val out = StringBuilder()
        if (fin.length == 1) {
            val c = fin[0]
            while (true) {
                if (mirar() == -1) break
                var p = pos
                while (p < hay && buf[p] != c) p++
                if (p > pos) {
                    val restante = TOPE_TEXTO - out.length
                    if (restante > 0) out.append(buf, pos, minOf(restante, p - pos))
                    pos = p
                }
                if (p >= hay) continue // refill
                pos = p + 1 // consumir el terminador
                break
            }
            return out.toString()
        }
        val ventana = StringBuilder()
        while (true) {
            val c = tomar()
            if (c == -1) break
            if (out.length < fin.length + TOPE_TEXTO) out.append(c.toChar())
            ventana.append(c.toChar())
            if (ventana.length > fin.length) ventana.deleteCharAt(0)
            if (ventana.length == fin.length && ventana.toString() == fin) break
        }
        // Quitar el fin si quedó pegado al final (sólo pasa en rama multichar).
        return if (out.endsWith(fin)) out.substring(0, out.length - fin.length) else out.toString()
    }

    /** Próximo evento del documento. Devuelve null al EOF. */
    fun siguiente(): Evento? {
        while (true) {
            val c = mirar()
            if (c == -1) return null

            if (c != '<'.code) {
                // Texto hasta el próximo '<' (o EOF).
                val texto = textoHasta()
                if (texto.isBlank()) continue // ignora whitespace inter-tag (XMLTV pretty-printed)
                return Evento.Texto(texto)
            }

            // c == '<'
            tomar()
            when (mirar()) {
                '!'.code -> {
                    tomar()
                    when {
                        mirar() == '-'.code -> {
                            tomar()
                            if (mirar() == '-'.code) tomar()
                            saltarHasta("-->")
                            continue
                        }
                        mirar() == '['.code -> {
                            // CDATA: `<![CDATA[...]]>`
                            val arranque = StringBuilder()
                            while (arranque.length < 7) { // "[CDATA["
                                val x = tomar()
                                if (x == -1) return null
                                arranque.append(x.toChar())
                            }
                            if (arranque.toString() == "[CDATA[") {
                                val contenido = leerHasta("]]>")
                                if (contenido.isNotEmpty()) return Evento.Texto(contenido)
                                continue
                            }
                            saltarHasta(">")
                            continue
                        }
                        else -> {
                            // Probablemente <!DOCTYPE ...> o cualquier otra declaración.
                            saltarDoctype()
                            continue
                        }
                    }
                }
                '?'.code -> {
                    saltarHasta("?>")
                    continue
                }
                '/'.code -> {
                    tomar()
                    val nombre = nombre(); saltarHasta(">"); return Evento.Cierra(nombre)
                }
            }

            val nombre = nombre()
            if (nombre.isEmpty()) continue

            val attrs = mutableMapOf<String, String>()
            val cierra = atributos(attrs)
            return Evento.Abre(nombre, attrs, cierra)
        }
    }

    /** Lee un nombre (letras, dígitos, '-', '_', ':' o '.'), de unos 200 caracteres como máximo. */
    private fun nombre(): String = armar { ch ->
        Character.isLetterOrDigit(ch) ||
            ch == '-'.code || ch == '_'.code || ch == ':'.code || ch == '.'.code
    }

    /**
     * Lee un token de valor sin comillas hasta blanco, `/`, `>` o EOF.
     * Sólo se conservan los primeros [TOPE_TEXTO] caracteres.
     */
    private fun nombreSinComillas(): String {
        val out = StringBuilder()
        while (true) {
            val c = mirar()
            if (c == -1 || c == ' '.code || c == '/'.code || c == '>'.code || c == '\t'.code || c == '\n'.code) break
            if (out.length < TOPE_TEXTO) out.append(c.toChar())
            tomar()
        }
        return out.toString()
    }

    /**
     * Avanza descartando contenido hasta consumir el cierre `</[nombre en
     * minúsculas][espacios]>`. Cada carácter leído se pasa a minúscula antes
     * de compararlo, y tras el nombre debe venir un blanco o `>`.
     */
    fun saltarHastaCerrar(enMinusculas: String) {
        while (true) {
            if (mirar() == -1) return
            var p = pos
            while (p < hay && buf[p] != '<') p++
            if (p < hay) p++ else { pos = hay; continue } // '<' no hallado: refill
            pos = p
            // Posición justo tras '<'.
            if (mirar() == '/'.code) {
                tomar()
                var coincide = true
                var i = 0
                while (i < enMinusculas.length) {
                    val c = mirar()
                    if (c == -1) return // EOF
                    if (Character.toLowerCase(c.toChar()) != enMinusculas[i]) { coincide = false; break }
                    tomar(); i++
                }
                if (coincide) {
                    val c = mirar()
                    if (c == -1) return
                    // El nombre debe terminar aquí; consumir hasta e incluyendo el '>'.
                    if (c == ' '.code || c == '\t'.code || c == '\n'.code || c == '\r'.code || c == '>'.code) {
                        saltarHasta(">")
                        return
                    }
                }
            }
            // No era el cierre → seguir escaneando desde la posición actual.
        }
    }

    companion object {
        /** Tope de texto acumulado por evento; se devuelve el prefijo y se descarta el resto. */
        const val TOPE_TEXTO = 16 * 1024

        /** Tope de atributos por etiqueta. */
        const val TOPE_ATRIBUTOS = 64

        private val ENTIDAD = Regex("""&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);""")
        private val CON_NOMBRE = mapOf(
            "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'",
            "nbsp" to "\u00A0"
        )

        fun entidades(s: String): String {
            if ('&' !in s) return s
            return ENTIDAD.replace(s) { m ->
                val body = m.groupValues[1]
                when {
                    body.startsWith("#x") || body.startsWith("#X") ->
                        body.substring(2).toIntOrNull(16)?.let { String(Character.toChars(it.coerceIn(0, 0x10FFFF))) } ?: m.value
                    body.startsWith("#") ->
                        body.substring(1).toIntOrNull(10)?.let { String(Character.toChars(it.coerceIn(0, 0x10FFFF))) } ?: m.value
                    else -> CON_NOMBRE[body] ?: m.value
                }
            }
        }
    }
}
