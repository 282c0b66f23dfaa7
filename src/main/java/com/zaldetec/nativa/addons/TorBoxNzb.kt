/*
 * Talks to the TorBox Usenet API for the NubeNzb.Servicio contract. cacheados hashes each
 * candidate several ways and maps the service's cache hits back to candidates. mandar uploads the
 * .nzb, or its link, and returns a download id. estado polls that id into an Estado, and enlace
 * picks a file from that Estado and asks for its direct URL. Every reply goes through comprobar,
 * which turns an unsuccessful answer into an exception.
 */
package com.zaldetec.nativa.addons

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.regex.Pattern

/**
 * TorBox Usenet: se manda el .nzb (como archivo o por link) a `createusenetdownload`, se consulta
 * `mylist` para el estado y se pide el enlace con `requestdl` (file_id y zip_link=false).
 */
object TorBoxNzb : NubeNzb.Servicio {
    override val id = "torbox"
    private fun base() = NubeNzb.base(id, "https://api.torbox.app")

    // hashes (el propio MD5 del origen)
    override suspend fun cacheados(token: String, candidatos: List<Pair<String, ByteArray?>>): Set<String> {
        // putIfAbsent keeps the first candidate when two candidates produce the same hash, so a
        // hit on a shared hash maps back to the earlier one.
        val md5A = HashMap<String, String>() // md5 -> entrada
        for ((entrada, bytes) in candidatos) for (m in hashes(entrada, bytes)) md5A.putIfAbsent(m, entrada)
        // All hashes go in one comma-joined query, so an empty candidate list sends an empty hash
        // parameter.
        val url = "${base()}/v1/api/usenet/checkcached?hash=${md5A.keys.joinToString(",")}&format=list"
        val (code, j) = Debrid.pedir(url, token, null, null, true)
        comprobar(code, j)
        val hit = HashSet<String>()
        // data may be an array of objects carrying hash, or an object keyed by hash; for the keyed
        // form the inner hash wins and the key is the fallback.
        when (val data = j.opt("data")) {
            is JSONArray -> for (i in 0 until data.length()) data.optJSONObject(i)
                ?.optString("hash")?.takeIf { s -> s.isNotEmpty() }
                ?.let(hit::add)
            is JSONObject -> for (k in data.keys()) {
                val v = data.optJSONObject(k)
                hit.add(v?.let { it.optString("hash").takeIf { s -> s.isNotEmpty() } } ?: k)
            }
        }
        // Reply hashes are lowercased before lookup, hits with no matching candidate are dropped,
        // and candidates sharing hits collapse in the set.
        return hit.mapNotNull { h -> md5A[h.lowercase()] }.toSet()
    }

    /**
     * MD5 de la entrada tal cual, sin query ni fragmento (en minúsculas), con solo los parámetros
     * `t=` e `id=`, y del propio .nzb si se tienen sus bytes; sin repetidos.
     */
    fun hashes(entrada: String, bytes: ByteArray?): List<String> {
        val limpio = entrada.substringBefore('#').substringBefore('?').lowercase(Locale.ROOT)
        val params = entrada.substringBefore('#').substringAfter('?', "").split('&')
            .filter { it.startsWith("t=") || it.startsWith("id=") }
        val conParams = if (params.isEmpty()) null
        else entrada.substringBefore('?') + "?" + params.joinToString("&")
        return arrayOf(
            NubeNzb.md5(entrada),
            NubeNzb.md5(limpio),
            conParams?.let { NubeNzb.md5(it) },
            bytes?.let { NubeNzb.md5(it) },
        ).filterNotNull().toMutableSet().toList()
    }

    override suspend fun mandar(token: String, enlace: String, nzbBytes: ByteArray?, nombre: String): String {
        val b = MultipartBody.Builder().setType(MultipartBody.FORM)
        if (nzbBytes != null) {
            // nombre de archivo seguro: sin caracteres raros y con extensión .nzb
            val seguro = Pattern.compile("[^\\w.\\- ]").matcher(nombre.take(120)).replaceAll("_")
            val filename = (if (seguro.isEmpty()) "video" else seguro) + ".nzb"
            // When bytes exist only the file is sent; the link is used only without them.
            b.addFormDataPart("file", filename, nzbBytes.toRequestBody("application/x-nzb".toMediaType()))
        }
        else b.addFormDataPart("link", enlace)
        if (nombre.isNotBlank()) b.addFormDataPart("name", nombre.take(200))
        val (code, j) = Debrid.pedir("${base()}/v1/api/usenet/createusenetdownload", token, b.build())
        comprobar(code, j)
        // The id may arrive as a number, so toString turns it into text for estado and enlace.
        return j.optJSONObject("data")?.opt("usenetdownload_id")?.toString()?.takeIf { it.isNotEmpty() }
            ?: throw FalloDebrid("no dio el enlace")
    }

    override suspend fun estado(token: String, id: String): NubeNzb.Estado {
        val (code, j) = Debrid.pedir("${base()}/v1/api/usenet/mylist?id=${e(id)}&bypass_cache=true", token)
        comprobar(code, j)
        // data can be a single object or an array, in which case only its first element is read.
        val info = j.optJSONObject("data") ?: j.optJSONArray("data")?.optJSONObject(0)
            ?: throw FalloDebrid("no dio el enlace")
        val state = info.optString("download_state")
        val ls = state.lowercase()
        val lista = info.optJSONArray("files")?.let { files ->
            (0 until files.length()).mapNotNull { files.optJSONObject(it) }.map {
                // A file without an id gets "0", and short_name falls back to name.
                Triple(it.optInt("id").toString(), it.optString("short_name").ifEmpty { it.optString("name") }, it.optLong("size"))
            }
        }.orEmpty()
        val done = info.optBoolean("download_finished")
        // Finishing is not enough: the file must also be present, or the state must report a
        // completed direct unpack.
        val ok = done && (info.optBoolean("download_present") || ls.startsWith("direct unpack: completed"))
        return NubeNzb.Estado(
            listo = ok,
            progreso = if (info.has("progress")) info.optDouble("progress").takeIf { !it.isNaN() }
                ?.let { if (it > 1.0) it / 100 else it } else null,
            fallo = if (!ok && (ls.contains("fail") || ls.contains("invalid") || ls.contains("error")))
                "no ha podido bajarlo" else null,
            archivos = lista,
        )
    }

    override suspend fun enlace(token: String, id: String, estado: NubeNzb.Estado): Desbloqueado {
        val f = Debrid.elegir(estado.archivos, null, null) ?: throw FalloDebrid("no tiene vídeo")
        val (code, j) = Debrid.pedir(
            "${base()}/v1/api/usenet/requestdl?token=${e(token)}&usenet_id=${e(id)}&file_id=${e(f.first)}&zip_link=false",
        )
        comprobar(code, j)
        val url = j.optString("data").takeIf { it.startsWith("http") }
            ?: throw FalloDebrid("no dio el enlace")
        // Only the part after the last '/' of the chosen name is kept as the file name.
        return Desbloqueado(url, f.second.substringAfterLast('/'), f.third, "TorBox")
    }

    private fun comprobar(code: Int, j: JSONObject) {
        if (j.optBoolean("success")) return
        // A plan restriction becomes SinUsenet, so callers can tell it apart from other failures,
        // which carry the service's message or the HTTP code.
        throw if (j.optString("error") == "PLAN_RESTRICTED_FEATURE") NubeNzb.SinUsenet(id)
              else FalloDebrid(Debrid.errorTb(j) ?: "HTTP $code")
    }
    private fun e(s: String) = URLEncoder.encode(s, "UTF-8")
}
