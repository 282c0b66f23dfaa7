package com.zaldetec.nativa.addons

import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Sabidos
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Enlaces {
    /**
     * Keyed by clave: the last test result and the time it was stored, in ms.
     */
    private val probadas = ConcurrentHashMap<String, Pair<Boolean, Long>>()

    private fun debridDe(enlace: Enlace): String? =
        enlace.debrid ?: ReglasMalo.debridDelEnlace(enlace.url, "") ?: run {
            // Falls back to "" (no named service) for hosters, links already in debrid, or
            // torrents when some debrid exists; otherwise null.
            if (enlace.hoster || enlace.enElDebrid || (enlace.torrent && Debrid.hayAlguno())) ""
            else null
        }

    /**
     * Dirección final de un enlace http, resuelta en el hilo de E/S. `null` si el enlace no
     * tiene url o no empieza por "http".
     */
    private suspend fun direccionFinal(enlace: Enlace): Any? {
        val url = enlace.url?.takeIf { it.startsWith("http") } ?: return null
        return withContext(Dispatchers.IO) { direccionFinalDeUrl(url, enlace) }
    }

    private fun hayQueProbar(enlace: Enlace): Boolean {
        // NZB links are always tested, even with a recent cached result.
        if (enlace.nzb != null) return true
        probadas[enlace.clave]?.let {
            // Results younger than 6 h (6 × 3 600 000 ms = 21 600 000 ms) are reused; older ones
            // are tested again.
            if (System.currentTimeMillis() - it.second < 6 * 3600_000L) return false
        }
        if (deLaCuenta(enlace) != null) return false
        // Torrent: con debrid activo solo se prueba si no se pidió verlos siempre sin debrid.
        if (enlace.torrent) return Debrid.hayAlguno() && !Ajustes.si("torrents_sin_debrid", true)
        return !AceStream.es(enlace.url) && !Easynews.es(enlace.url) && !enlace.hoster && enlace.url != null &&
            !Addons.sinFiltros(enlace.addon) && !Servidor.es(enlace.url) && !enlace.url.startsWith("tgbot:") &&
            (enlace.descarga || !enlace.enElDebrid)
    }

    /** Huella de un enlace: la de su archivo o, si no tiene, la de su clave. */
    private fun huellaDe(e: Enlace) = Sabidos.huella(e.claveArchivo.ifEmpty { e.clave })

    /** Enlace directo que se puede leer y al que le falta el peso, la resolución o los idiomas. */
    private fun leible(e: Enlace) = e.url != null && !e.hoster && !e.torrent && !Servidor.es(e.url) &&
        !Addons.sinFiltros(e.addon) && !AceStream.es(e.url) && !e.url.startsWith("tgbot:") &&
        (e.peso.isEmpty() || e.resolucion.isEmpty() || e.idiomas.isEmpty())
}
