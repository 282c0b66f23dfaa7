package com.zaldetec.nativa.motor

import java.io.UnsupportedEncodingException

/**
 * Datos de un torrent: huella (infohash), nombre, rastreadores y
 * ficheros.
 */
data class DatosTorrent(
    val huella: String,
    val nombre: String,
    val rastreadores: List<String>,
    val ficheros: List<Pair<String, Long>>,
) {
    /** Enlace magnet con, como mucho, los 20 primeros rastreadores. */
    @Throws(UnsupportedEncodingException::class)
    fun magnet(): String {
        // URLEncoder turns spaces into '+'; the hash goes in unencoded.
        val nombreEnc = java.net.URLEncoder.encode(nombre, "UTF-8")
        // Each tracker is fully encoded, so its '&' and '=' stay inside its tr value.
        val tr = rastreadores.take(20).joinToString("") {
            "&tr=" + java.net.URLEncoder.encode(it, "UTF-8")
        }
        return "magnet:?xt=urn:btih:$huella&dn=$nombreEnc$tr"
    }
}
