package com.zaldetec.nativa.addons

import com.zaldetec.nativa.motor.ReglasTorrent
import java.net.URLEncoder
import kotlinx.coroutines.delay

object Debrid {

    // ==================================================================================
    // DEBRID
    // ==================================================================================

    private suspend fun tbDesbloquear(u: String, tk: String): Desbloqueado? {
        val cuerpo = form("link" to u)
        val r = pedir("https://api.torbox.app/v1/api/webdl/createwebdownload", tk, cuerpo)
        val j = r.second
        if (!j.optBoolean("success")) throw FalloDebrid(errorTb(j) ?: "no dio el enlace")
        // A missing data or id returns null rather than throwing.
        val d = j.optJSONObject("data") ?: return null
        val id = d.opt("webdownload_id")?.toString() ?: return null
        // hasta 15 intentos, cada 2 s, a que TorBox tenga listo el enlace
        repeat(15) {
            // The token goes in the query string here, so it is URL-encoded.
            val q = pedir("https://api.torbox.app/v1/api/webdl/requestdl?token=${URLEncoder.encode(tk, "UTF-8")}&web_id=$id&zip_link=false").second
            if (q.optBoolean("success") && q.optString("data").startsWith("http"))
                return Desbloqueado(q.optString("data"), "", 0L, "TorBox")
            delay(2000)
        }
        // Reached after 15 tries with a 2 s delay each, about 30 s of waiting.
        throw FalloDebrid("aún lo está preparando: prueba otra vez en un rato")
    }

    private suspend fun tbTorrent(mag: String, tk: String, t: Int?, e: String?, soloCache: Boolean = false): Desbloqueado {
        // soloCache: si TorBox no lo tiene en caché, falla antes de crear el torrent
        if (soloCache) {
            ReglasTorrent.huella(mag)?.let { hash ->
                val q = pedir("https://api.torbox.app/v1/api/torrents/checkcached?hash=$hash&format=list", tk).second
                // Only a successful check with an empty list aborts. If the hash can't be derived
                // or the check fails, the torrent is still created.
                if (q.optBoolean("success") && (q.optJSONArray("data")?.length() ?: 0) == 0)
                    throw FalloDebrid("no lo tiene en su caché")
            }
        }
        val r = pedir("https://api.torbox.app/v1/api/torrents/createtorrent", tk, form("magnet" to mag))
        val tid = r.second.optJSONObject("data")?.opt("torrent_id")?.toString()
            ?: throw FalloDebrid(r.second.let { errorTb(it) ?: "no dio el enlace" })
        val info = pedir("https://api.torbox.app/v1/api/torrents/mylist?id=$tid&bypass_cache=true", tk).second
        // The answer may come as a "data" object or as the first entry of a "lista" array.
        val d = info.optJSONObject("data") ?: info.optJSONArray("lista")?.optJSONObject(0)
            ?: throw FalloDebrid("no dio el enlace")
        // There is no waiting here. Anything neither finished nor cached fails at once.
        if (!(d.optBoolean("download_finished") || d.optBoolean("cached")))
            throw FalloDebrid("no lo tiene en su caché")
        val files = d.optJSONArray("files") ?: throw FalloDebrid("el torrent no tiene vídeo")
        // (id, nombre, tamaño) de cada archivo
        val fl = (0 until files.length()).map { val f = files.getJSONObject(it); Triple(f.optInt("id"), f.optString("name"), f.optLong("size")) }
        val (id, nm, sz) = elegir(fl, t, e) ?: throw FalloDebrid("el torrent no tiene vídeo")
        val link = pedir("https://api.torbox.app/v1/api/torrents/requestdl?token=${URLEncoder.encode(tk, "UTF-8")}&torrent_id=$tid&file_id=$id&zip_link=false").second.optString("data")
        if (!link.startsWith("http")) throw FalloDebrid("no dio el enlace")
        // "a/b/ep.mkv" gives "ep.mkv", and a name without '/' is kept whole.
        return Desbloqueado(link, nm.substringAfterLast('/', nm), sz, "TorBox")
    }

}
