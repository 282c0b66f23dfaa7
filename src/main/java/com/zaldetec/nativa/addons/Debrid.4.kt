package com.zaldetec.nativa.addons

import com.zaldetec.nativa.datos.Sabidos
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay

object Debrid {

    // ── Real-Debrid ──

    private suspend fun rdTorrent(
        magnet: String, token: String, index: Int?, fileName: String, sino: Boolean = false,
    ): String? {
        // Añade el magnet y deja elegir el archivo.
        val base = "https://api.real-debrid.com/rest/1.0"
        val (_, torrent) = pedir("$base/torrents/addMagnet", token, form("magnet" to magnet))
        val id = torrent.optString("id")
        if (id.isEmpty()) {
            val d = torrent.optString("error")
            throw FalloDebrid(d.ifEmpty { "no dio el enlace" })
        }

        val (_, info) = pedir("$base/torrents/info/$id", token)
        val filesArr = info.optJSONArray("files")
        val files = (0 until (filesArr?.length() ?: 0)).map {
            // The `!!` runs only when filesArr exists, because the range is empty when it is null.
            val f = filesArr!!.getJSONObject(it)
            Triple(f.optInt("id"), f.optString("path"), f.optLong("bytes"))
        }
        val chosen = elegir(files, index, fileName)
        if (chosen != null) {
            pedir("$base/torrents/selectFiles/$id", token, form("files" to chosen.first.toString()))
        } else {
            // The torrent is deleted before throwing so it does not stay in the account.
            pedir("$base/torrents/delete/$id", token, method = "DELETE")
            throw FalloDebrid("el torrent no tiene vídeo")
        }

        // En el modo «solo los que lo tengan» solo cuenta lo cacheado: no se espera
        // una descarga.
        val tries = if (sino) 2 else 4
        // With one-second pauses this waits about 2 s, or 4 s outside "sino" mode.
        for (intento in 0 until tries) {
            val (_, inf) = pedir("$base/torrents/info/$id", token)
            val links = inf.optJSONArray("links")
            val estado = inf.optString("status")
            if (estado == "downloaded" && links != null && links.length() > 0) {
                // Only the first link is unlocked.
                return rdDesbloquear(links.getString(0), token)
            }
            // In this mode any status outside these four stops the polling early.
            if (sino && estado !in setOf(
                    "magnet_conversion", "waiting_files_selection", "queued", "downloaded"
                )
            ) break
            delay(1000)
        }
        // Sin enlace: se borra de la cola.
        pedir("$base/torrents/delete/$id", token, method = "DELETE")
        throw FalloDebrid("no lo tiene en su caché")
    }

    // ── caché de resultados por debrid ──
    private val SABIDOS_DEBRID = 3 * 24 * 3600 // 3 días
    private fun sabidoDebrid(ih: String, clave: String?): Boolean? {
        clave ?: return null
        val g = Sabidos.debrid.de("$ih|$clave", SABIDOS_DEBRID.toLong()) ?: return null
        if (g.optInt(1) == 1) return true           // caché positiva
        // The timestamp at index 0 is in seconds. A miss younger than 24 h returns false so it is
        // skipped. An older one returns null and is checked again.
        if (System.currentTimeMillis() / 1000 - g.optLong(0) < 24 * 3600) return false  // reciente: se salta
        return null                                  // caducada: se reverifica
    }

    private val addonsSinDebrid = ConcurrentHashMap<String, Long>()

    fun servicioDe(url: String): String? = when {
        "alldebrid.com" in url -> "alldebrid"
        "real-debrid.com" in url -> "realdebrid"
        "premiumize.me" in url -> "premiumize"
        "debrid-link.com" in url -> "debridlink"
        "torbox.app" in url -> "torbox"
        else -> null
    }

    // Addon marcado sin debrid durante la última hora.
    private fun sinDebrid(url: String?): Boolean = url?.let { addonsSinDebrid[it] }?.let {
        // Timestamps here are in milliseconds, so one hour is 3,600,000.
        System.currentTimeMillis() - it < 60 * 60L * 1000
    } ?: false

}
