package com.zaldetec.nativa.catalogo

import org.json.JSONArray
import org.json.JSONObject

/**
 * Quita la publicidad (enlaces, dominios y arrobas) de las sinopsis.
 *
 * Parte la sinopsis en los tramos que quedan entre las marcas y se queda con el tramo que tiene
 * más palabras; después recorta las frases sueltas que lo rodean.
 *
 * Va sobre el JSON y no sobre el DTO, porque el detalle trae texto libre en
 * overview/tagline/biography y los tres se limpian igual.
 */
object SinopsisLimpia {

    private const val ESP = "\\t\\n\\x0B\\f\\r\\x1C-\\x1F \\x85\\xA0\u1680\u2000-\u200a\u2028\u2029\u202f\u205f\u3000"

    private const val TERMINACIONES = "com|net|org|info|biz|tv|to|io|me|cc|co|ws|xyz|club|site|online|top|link|live|app|pro|vip|fun|lat|ru|stream|watch|movie|movies"

    /**
     * Una marca: enlace, dominio con terminación conocida o arroba. El lookbehind de la arroba
     * evita los mails.
     */
    private val MARCA = """https?://[^$ESP]+|www\.[^$ESP]+|t\.me/[^$ESP]+|[A-Za-z0-9-]{3,}\.(?:$TERMINACIONES)(?![A-Za-z0-9])(?:/[^$ESP]*)?|(?<![\p{L}\p{N}_.])@[\p{L}\p{N}_]{3,}""".toRegex()

    private val PALABRA = """[\p{L}\p{N}]+""".toRegex()

    /** Máximo de palabras de la frase inicial que se descarta como resto de la marca anterior. */
    private val SOMBRA_PRISTINA = 6

    /** Fin de oración: signo seguido de un espacio o del final del texto. */
    private val FIN = """[.!?…](?=[$ESP]|\z)""".toRegex()
    private val ESPACIOS = """[$ESP]{2,}""".toRegex()

    /** Caracteres que se quitan de los bordes del resultado. */
    private val SUELTOS = buildSet {
        addAll(charArrayOf('\t', '\n', '\u000b', '\u000c', '\r', ' ', '\u0085', '\u00a0', '\u1680', '\u2028', '\u2029', '\u202f', '\u205f', '\u3000').toList())
        for (c in '\u001c'..'\u001f') add(c)
        for (c in '\u2000'..'\u200a') add(c)
        addAll(charArrayOf('-', '–', '—', ':', '|', '·', ',', ';').toList())
    }

    /** Signos que se quitan del final de una marca antes de compararla con los eventos. */
    private val FINAL_DE_MARCA = charArrayOf('.', ',', ';', ':', '!', '?', ')')

    /**
     * Las marcas a partir de [primera], sin las que aparecen dentro de algún evento. Las arrobas
     * con mayúsculas solo cuentan como marca si hay alguna otra marca que no sea arroba.
     */
    private fun marcas(primera: MatchResult, eventos: Collection<String>): List<MatchResult> {
        // Empty titles are dropped because contains("") would keep every mark.
        val en = eventos.filter { it.isNotEmpty() }.map { it.lowercase() }
        val encontradas = generateSequence(primera) { it.next() }.filter { marca ->
            if (en.isEmpty()) return@filter true
            // The domain pattern also takes a trailing sign, so "site.com." becomes "site.com"
            // before it is compared with the titles.
            val s = marca.value.lowercase().trimEnd(*FINAL_DE_MARCA)
            en.none { it.contains(s) }
        }.toList()
        val alguna = encontradas.any { !it.value.startsWith("@") }
        // A lowercase arroba always counts; one with capitals counts only next to a link or
        // domain.
        return encontradas.filter { !it.value.startsWith("@") || alguna || it.value == it.value.lowercase() }
    }

    private fun palabras(cadena: String) = PALABRA.findAll(cadena).count()

    /**
     * Limpia en el lugar los campos de [CAMPOS] a cualquier profundidad, usando además los
     * títulos del objeto como eventos. Devuelve el mismo [JSONObject].
     */
    fun enJson(obj: JSONObject, eventos: List<String> = emptyList()): JSONObject {
        // Nested objects see the parent's titles plus their own, so a title from an outer object
        // also protects marks in inner texts.
        val ev = eventos + titulos(obj)
        val claves = obj.keys()
        var cambios: ArrayList<Pair<String, String>>? = null
        while (claves.hasNext()) {
            val clave = claves.next()
            val valor = obj.opt(clave)
            when (valor) {
                is String -> if (clave in CAMPOS) {
                    val limpio = limpiar(valor, ev)
                    // Changes are only collected here and written after the loop, so the key
                    // iterator is never in use while the object is being written.
                    if (limpio != valor) { if (cambios == null) cambios = arrayListOf(); cambios.add(clave to limpio) }
                }
                is JSONObject -> enJson(valor, ev)
                is JSONArray -> enJson(valor, ev)
            }
        }
        val c = cambios ?: return obj
        for ((k, v) in c) obj.put(k, v)
        return obj
    }

    /**
     * Devuelve la sinopsis sin las marcas ni el texto que las rodea.
     *
     * [eventos]: cadenas que son la película (títulos); una marca contenida en alguna de ellas
     * se conserva.
     *
     * Devuelve "" si lo que queda tiene menos de ocho palabras.
     */
    fun limpiar(sinopsis: String, eventos: Collection<String> = emptyList()): String {
        if (sinopsis.isEmpty()) return sinopsis
        val primera = MARCA.find(sinopsis) ?: return sinopsis
        // If every mark belongs to a title, the text comes back unchanged, without the eight-word
        // check.
        val marcas = marcas(primera, eventos).ifEmpty { return sinopsis }

        var pedazo = ""; var comienza = false; var termina = false
        // Starting at -1 means the first piece is taken even with zero words. Ties keep the
        // earlier piece.
        var maximo = -1; var inicio = 0
        // Tramo con más palabras entre marcas consecutivas.
        for (bloque in 0..marcas.size) {
            // With two marks there are three pieces: before the first mark, between the two, and
            // after the last.
            val trozo = sinopsis.substring(inicio, if (bloque < marcas.size) marcas[bloque].range.first else sinopsis.length)
            val cuenta = palabras(trozo)
            if (cuenta > maximo) {
                pedazo = trozo; comienza = inicio == 0; termina = bloque == marcas.size; maximo = cuenta
            }
            if (bloque < marcas.size) inicio = marcas[bloque].range.last + 1
        }
        // Si el tramo viene después de una marca, se descarta una primera frase corta.
        if (!comienza) {
            // Only the first sentence is checked. In "Ver en HD. Una familia…", "Ver en HD." has 3
            // words, at most 6, so it is dropped.
            val hueco = FIN.find(pedazo); if (hueco != null
                && palabras(pedazo.substring(0, hueco.range.last + 1)) <= SOMBRA_PRISTINA
            ) pedazo = pedazo.substring(hueco.range.last + 1)
        }
        // Si el tramo termina en una marca, se corta en el último fin de oración.
        if (!termina) FIN.findAll(pedazo).lastOrNull()
            ?.let { pedazo = pedazo.substring(0, it.range.last + 1) }
        // Only runs of two or more spaces are collapsed; a single tab or newline stays.
        val limpio = ESPACIOS.replace(pedazo, " ").trim { it in SUELTOS }
        return limpio.takeIf { palabras(it) >= 8 } ?: ""
    }

    /** Los títulos no vacíos del objeto, en el orden de [CAMPOS_TITULO]. */
    fun titulos(obj: JSONObject?): List<String> =
        obj?.let {
            CAMPOS_TITULO.mapNotNull { clave -> (it.opt(clave) as? String)?.takeIf { s -> s.isNotEmpty() } }
        } ?: emptyList()

    /** Campos de texto libre que se limpian. */
    private val CAMPOS = setOf("overview", "biography", "tagline")
    private val CAMPOS_TITULO = listOf("title", "original_title", "name", "original_name")

    /**
     * Strings directly inside arrays are never cleaned; only objects nested in them are.
     */
    private fun enJson(array: JSONArray, eventos: List<String>) {
        for (i in 0 until array.length()) {
            when (val valor = array.opt(i)) {
                is JSONObject -> enJson(valor, eventos)
                is JSONArray -> enJson(valor, eventos)
            }
        }
    }
}
