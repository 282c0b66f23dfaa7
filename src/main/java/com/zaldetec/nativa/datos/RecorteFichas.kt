package com.zaldetec.nativa.datos

/**
 * Lectura de la fecha guardada en las fichas y de los renglones del registro de
 * tamaños del caché. Sin estado.
 */
object RecorteFichas {

    /**
     * El número que sigue a la última `"_cuando":` del texto o, si no la hay o no lleva
     * número, a la última `"cuando":`; null si ninguna lo tiene. Se busca a pelo, sin
     * analizar el JSON, saltando solo los espacios tras los dos puntos.
     */
    fun cuandoEnTexto(texto: String): Long? {
        // "_cuando" wins. "cuando" is read only when "_cuando" is missing or has no number after
        // it.
        for (serie in listOf("\"_cuando\":", "\"cuando\":")) {
            val donde = texto.lastIndexOf(serie)
            if (donde < 0) continue
            var i = donde + serie.length
            // Only spaces are skipped, and a leading '-' stops the scan. A tab, a newline or a
            // negative value gives no number for that key.
            while (i < texto.length && texto[i] == ' ') i++
            val ini = i
            while (i < texto.length && texto[i].isDigit()) i++
            texto.substring(ini, i).toLongOrNull()?.let { return it }
        }
        return null
    }

    /** El renglón del registro: raíz, tab, bytes. */
    fun aLinea(raiz: String, bytes: Long): String = "$raiz\t$bytes"

    /** Al revés que [aLinea]: null si el renglón no tiene justo dos campos, si el primero
     *  no es ya una raíz tal cual la da [raiz] o si el segundo no es un número. */
    fun deLinea(linea: String): Pair<String, Long>? {
        val partes = linea.split('\t')
        if (partes.size != 2) return null
        val raiz = raiz(partes[0])
        // raiz may shorten or rewrite its input, so requiring equality rejects a first field like
        // "movie/5/x" or "tvdb:5".
        if (raiz == null || raiz != partes[0]) return null
        return partes[1].trim().toLongOrNull()?.let { raiz to it }
    }

    /** La raíz de una clave: `movie/`, `tv/` o `person/` y su número (con un `-` delante
     *  o sin él), seguido del final o de una `/`, quitado antes un prefijo `algo:` si lo
     *  hay. `tvdb:N` da `tv/N` y `find:…` se queda entera. Null si no cuadra. */
    fun raiz(key: String): String? {
        var resto = key
        val d = resto.indexOf(':')
        if (d >= 0) {
            val prefijo = resto.substring(0, d)
            resto = resto.substring(d + 1)
            // "tvdb:123" becomes "tv/123". "tvdb:" and "tvdb:1a" give null. Any other prefix is
            // simply dropped, so "x:movie/5" gives "movie/5".
            if (prefijo == "tvdb") return if (resto.isNotEmpty() && resto.all(Char::isDigit)) "tv/$resto" else null
            if (prefijo == "find") return if (resto.isNotEmpty()) key else null
        }
        val barra = resto.indexOf('/')
        if (barra <= 0) return null
        val tipo = resto.substring(0, barra)
        if (tipo != "movie" && tipo != "tv" && tipo != "person") return null
        val i = barra + 1
        var j = i
        if (j < resto.length && resto[j] == '-') j++
        val desde = j
        while (j < resto.length && resto[j].isDigit()) j++
        if (j == desde) return null
        // "movie/-12/credits" gives "movie/-12". "movie/12x" gives null.
        return if (j >= resto.length || resto[j] == '/') resto.substring(0, j) else null
    }
}
