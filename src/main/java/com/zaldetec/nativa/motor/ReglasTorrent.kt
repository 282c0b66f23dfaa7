package com.zaldetec.nativa.motor

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.CancellationException

/**
 * Reglas puras de torrents: rastreadores del magnet, info-hash, elección del
 * fichero de video y la vía (debrid o motor propio).
 */
internal object ReglasTorrent {
    /** Rastreadores UDP públicos que se agregan a un magnet sin tr=. */
    val RASTREADORES = listOf(
        "udp://tracker.opentrackr.org:1337/announce",
        "udp://open.stealth.si:80/announce",
        "udp://tracker.torrent.eu.org:451/announce",
        "udp://exodus.desync.com:6969/announce",
    )

    /**
     * Si el magnet no trae ningún tr=, se le agregan los RASTREADORES; si ya
     * trae, se devuelve tal cual.
     */
    fun conRastreadores(magnet: String): String {
        // Any single existing tr= keeps the magnet unchanged. The check is case-sensitive.
        if (magnet.contains("&tr=") || magnet.contains("?tr=")) return magnet
        // Trackers are URL-encoded so their ':' and '/' stay inside the query value, e.g.
        // "udp%3A%2F%2F...".
        val tr = RASTREADORES.joinToString("") { "&tr=" + URLEncoder.encode(it, "UTF-8") }
        return magnet + tr
    }

    /** Ejecuta `debrid`; si falla (no por cancelación) y hay `respaldo`, avisa
     *  con `alFallar` y devuelve lo de `propio`. Sin respaldo, relanza. */
    inline fun <T> debridOPropio(
        respaldo: Boolean,
        debrid: () -> T,
        propio: () -> T,
        alFallar: (Exception) -> Unit = {},
    ): T =
        try {
            debrid()
        } catch (e: Exception) {
            // Cancellation is rethrown so cancelling never triggers the fallback. Only Exception
            // is caught, so Errors propagate.
            if (e is CancellationException || !respaldo) throw e
            alFallar(e)
            propio()
        }

    /** Extensiones de video reproducible. */
    private val VIDEO = setOf("mkv", "mp4", "m4v", "avi", "mov", "wmv", "ts", "m2ts",
        "mts", "webm", "mpg", "mpeg", "flv", "ogv", "vob", "3gp")

    /** ¿La extensión del fichero es de video? */
    fun esVideo(ruta: String): Boolean = ruta.substringAfterLast('.', "").lowercase() in VIDEO

    /** Info-hash (btih) del magnet en hex de 40 minúsculas; el base32 de 32 se
     *  convierte; null si no hay uno válido. */
    fun huella(magnet: String): String? {
        val m = Regex("btih:([0-9a-zA-Z]+)").find(magnet) ?: return null
        return when {
            // 40 hex digits in either case are accepted and returned lowercased.
            m.groupValues[1].length == 40 && m.groupValues[1].all { it.isDigit() || it.lowercase() in "abcdef" } ->
                m.groupValues[1].lowercase()
            // Hash base32 de 32 caracteres: se normaliza a la forma hexadecimal.
            m.groupValues[1].length == 32 -> base32aHex(m.groupValues[1].uppercase())
            else -> null
        }
    }

    /** Base32 (alfabeto A-Z2-7) → hex de 40; null si hay caracteres fuera del
     *  alfabeto o el resultado no tiene 40. */
    private fun base32aHex(b32: String): String? {
        val alfa = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        var bits = 0; var valor = 0L
        val out = StringBuilder()
        for (c in b32) {
            val i = alfa.indexOf(c); if (i < 0) return null
            // Each character adds 5 bits and each hex digit takes 4. 32 characters give 160 bits,
            // which is 40 digits. The Long overflows, but only its lowest `bits` (< 9) bits are
            // ever read, so the result is unaffected.
            valor = (valor shl 5) or i.toLong(); bits += 5
            while (bits >= 4) { bits -= 4; out.append("0123456789abcdef"[((valor shr bits) and 0xF).toInt()]) }
        }
        return out.toString().takeIf { it.length == 40 }
    }

    /** Rastreadores (tr=) del magnet: decodificados, sin vacíos ni duplicados;
     *  [] si no trae ninguno. */
    fun rastreadoresDe(magnet: String): List<String> =
        magnet.substringAfter('?', "").split('&')
            .filter { it.startsWith("tr=", ignoreCase = true) }
            .mapNotNull { runCatching { URLDecoder.decode(it.substring(3), "UTF-8") }.getOrNull()?.trim()?.takeIf(String::isNotEmpty) }
            .distinct()

    /** DEBRID si está cubierto; si no, PROPIO si el motor propio está activo;
     *  si no, NINGUNA. */
    fun via(debridCubierto: Boolean, rolaPropiaActiva: Boolean): ViaTorrent =
        if (debridCubierto) ViaTorrent.DEBRID else if (rolaPropiaActiva) ViaTorrent.PROPIO else ViaTorrent.NINGUNA

    /** ¿El nombre del fichero es el capítulo pedido? (S01E08, 1x08 o
     *  season 1 episode 8, con ceros a la izquierda opcionales). */
    fun esCapitulo(nombre: String, temporada: Int, episodio: Int): Boolean {
        // Solo el nombre del fichero, sin las carpetas.
        val n = nombre.substringAfterLast('/').lowercase()
        // "0*" accepts leading zeros: season 1, episode 8 matches "S01E08", "s1e8" and "1x08".
        val s = "0*$temporada"
        val e = "0*$episodio"
        // The digit lookarounds stop episode 1 from matching "e10" and season 1 from matching
        // "s11".
        return listOf(
            Regex("(?<![0-9])s$s[ ._-]?e$e(?![0-9])"),
            Regex("(?<![0-9a-z])$s[x]$e(?![0-9])"),
            Regex("season[ ._-]?$s[ ._-]+episode[ ._-]?$e(?![0-9])"),
        ).any { it.containsMatchIn(n) }
    }

    /** Índice del fichero a reproducir: el ya elegido si sigue siendo un video
     *  con bytes; si no, el capítulo pedido, la ruta de la pista o el video más
     *  pesado; sin videos, el fichero más pesado. null si la lista está vacía. */
    fun elegirFichero(
        adn: List<Pair<String, Long>>,
        elegido: Int?,
        pistaRuta: String?,
        temporada: Int? = null,
        episodio: Int? = null,
    ): Int? {
        // Past this check the final fallback always yields an index, even when every file has 0
        // bytes.
        if (adn.isEmpty()) return null
        // 1) El fichero ya elegido manda si sigue siendo un video con bytes.
        if (elegido != null && elegido in adn.indices &&
            esVideo(adn[elegido].first) && adn[elegido].second > 0L
        ) return elegido
        // Candidatos: videos con bytes.
        val videos = adn.indices.filter { esVideo(adn[it].first) && adn[it].second > 0L }
        // 2) Serie: el capítulo pedido; si hay varios, el más pesado.
        if (temporada != null && episodio != null) {
            // The episode match wins over the path hint. Among equal sizes, the first index is
            // kept.
            videos.filter { esCapitulo(adn[it].first, temporada, episodio) }
                .maxByOrNull { adn[it].second }
                ?.let { return it }
        }
        // 3) Pista de ruta: coincidencia exacta del nombre del fichero.
        if (pistaRuta != null && pistaRuta.isNotBlank()) {
            // The hint is compared whole, trimmed and lowercased, against each video's name after
            // its last '/'.
            val m = pistaRuta.trim().lowercase()
            videos.firstOrNull { adn[it].first.substringAfterLast('/').lowercase() == m }
                ?.let { return it }
        }
        // 4) El video más pesado; sin videos, el fichero más pesado.
        return videos.maxByOrNull { adn[it].second }
            ?: adn.indices.maxByOrNull { adn[it].second }
    }
}
