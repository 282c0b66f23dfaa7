package com.zaldetec.nativa.addons

import com.zaldetec.nativa.motor.ReglasTorrent

sealed class EnlaceSuelto {
    data class Torrent(
        val magnet: String?,
        val fichero: String? = null,
    ) : EnlaceSuelto()
    data class Ace(val ref: AceStream.Ref) : EnlaceSuelto()
    /**
     * A 40-character hex string can be either an AceStream id or a BitTorrent infohash, so the
     * caller chooses through comoAce or comoTorrent.
     */
    data class Dudoso(val hex: String) : EnlaceSuelto() {
        val comoAce: Ace get() = Ace(AceStream.Ref("id", hex))
        val comoTorrent: Torrent get() = Torrent("magnet:?xt=urn:btih:$hex")
    }

    companion object {
        private val HEX40 = Regex("""^[0-9a-fA-F]{40}$""")
        private val B32 = Regex("""^[A-Za-z2-7]{32}$""")

        // Desde donde empieza el enlace dentro del texto; quita comillas y cierres
        // del final y escapa los espacios como %20.
        private fun aDondeEmpieza(t: String, embebido: String): String? {
            val i = t.indexOf(embebido, ignoreCase = true)
            if (i < 0) return null
            return t.substring(i).trim().trimEnd('"', '\'', '>', ')', ']')
                .replace("\\s+".toRegex(), "%20")
        }

        // Parece un enlace y no una palabra cualquiera.
        // Sin esquema conocido: palabra de 16 o mas letras y cifras, con alguna cifra,
        // con forma de hex o de base32.
        fun pareceEnlace(t: String): Boolean {
            val s = t.trim().trim('"', '\'', '<', '>')
            if (s.isEmpty()) return false
            val baja = s.lowercase()
            if ("magnet:" in baja || "acestream:" in baja || "btih:" in baja) return true
            if (baja.startsWith("http://") || baja.startsWith("https://")) return true
            return s.length >= 16 && !s.any { it.isWhitespace() } &&
                s.all { it.isLetterOrDigit() } && s.any { it.isDigit() } &&
                (s.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' } ||
                    s.all { (it in '2'..'7') || it.isLetter() })
        }

        // Cierto si el segundo texto difiere del primero en al menos 15 caracteres,
        // sin contar el prefijo y el sufijo que comparten.
        fun pegado(entrante: String, magnet: String): Boolean {
            var inicio = 0
            while (inicio < entrante.length && inicio < magnet.length &&
                entrante[inicio] == magnet[inicio]
            ) inicio++
            var fin = 0
            // Both bounds subtract inicio so the shared suffix never overlaps the shared prefix.
            // For example, "ab" against "ab" plus 15 more characters gives inicio=2, fin=0 and
            // 17-2-0=15, so the result is true.
            while (fin < entrante.length - inicio && fin < magnet.length - inicio &&
                entrante[entrante.length - 1 - fin] == magnet[magnet.length - 1 - fin]
            ) fin++
            return magnet.length - inicio - fin >= 15
        }

        // Reconoce un enlace suelto: magnet, acestream, una palabra con forma de hash
        // o una URL de un .torrent.
        fun reconocer(t: String): EnlaceSuelto? {
            // Once "magnet:" appears anywhere, the result is decided here: a magnet without a
            // valid huella yields null rather than falling through.
            aDondeEmpieza(t, "magnet:")?.let { m ->
                return if (ReglasTorrent.huella(m) != null) Torrent(m) else null
            }
            aDondeEmpieza(t, "acestream:")?.let { l ->
                AceStream.referencia(l)?.let { return Ace(it) }
                return null
            }
            val s = t.trim().trim('"', '\'', '<', '>')
            if (s.isEmpty()) return null
            if (s.any { it.isWhitespace() }) return null
            // una URL con /ace/ solo puede ser una referencia de AceStream
            if (s.contains("/ace/", ignoreCase = true)) {
                return AceStream.referencia(s)?.let { Ace(it) }
            }
            if (HEX40.matches(s)) return Dudoso(s.lowercase())
            // Requiring one digit from 2 to 7 rules out 32-letter plain words.
            if (B32.matches(s) && s.any { it in '2'..'7' }) {
                return Torrent("magnet:?xt=urn:btih:${s.uppercase()}")
            }
            // URL http(s) cuya ruta, sin query ni fragmento, acaba en .torrent
            if (s.startsWith("http://", ignoreCase = true) ||
                s.startsWith("https://", ignoreCase = true)
            ) {
                // Query and fragment are dropped only for the extension test; fichero keeps the
                // full URL.
                val ruta = s.substringBefore('?').substringBefore('#')
                if (ruta.endsWith(".torrent", ignoreCase = true)) {
                    return Torrent(null, fichero = s)
                }
            }
            return null
        }
    }
}
