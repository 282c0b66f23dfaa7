/*
 * Sends NZB jobs to Premiumize and follows them until a playable video link can be chosen.
 * mandar() posts the NZB, as uploaded bytes or as a URL, and returns the transfer id. cacheados()
 * reports which hashes the service already holds. estado() polls the transfer list with that id
 * and, once it has finished, collects links from the single file or from the folder tree. enlace()
 * only picks among the files in the Estado it is given, so it relies on a finished estado()
 * result. Every call is built by api() and passes comprobar() before its JSON is read.
 */
package com.zaldetec.nativa.addons

import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.regex.Pattern

/** Premiumize — multipart `src` (bytes o URL) a /transfer/create; estado por transfers + item/folder. */
object PremiumizeNzb : NubeNzb.Servicio {
    override val id = "premiumize"
    private fun base() = NubeNzb.base(id, "https://www.premiumize.me")
    private fun api(path: String, apiKey: String): String {
        // The path may already carry a query, as with "item/details?id=…", and then the key is
        // joined with "&" instead.
        val sep = if ('?' in path) "&" else "?"
        return "${base()}/api/$path${sep}apikey=${codificar(apiKey)}"
    }

    private fun codificar(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Any status other than "success" throws. A message "bad key" with code "401" gives "bad key
     * (401)", and with both empty the text falls back to the HTTP code, such as "HTTP 403".
     */
    private fun comprobar(i: Int, o: JSONObject) {
        if (o.optString("status") == "success") return
        val msg = o.optString("message"); val code = o.optString("code")
        throw FalloDebrid(listOf(msg, if (code.isEmpty()) "" else "($code)").filter { it.isNotEmpty() }
            .joinToString(" ").ifEmpty { "HTTP $i" })
    }

    override suspend fun cacheados(token: String, hashes: List<Pair<String, ByteArray?>>): Set<String> {
        val body = FormBody.Builder().also { b -> hashes.forEach { b.add("items[]", it.first) } }.build()
        val (i, o) = Debrid.pedir(api("cache/check", token), null, body)
        comprobar(i, o)
        val resp = o.optJSONArray("response") ?: return emptySet()
        // The array is read by position, so the nth boolean belongs to the nth hash sent; missing
        // or non-boolean entries count as not cached.
        return hashes.indices.filter { resp.optBoolean(it) }.map { hashes[it].first }.toSet()
    }

    // Elige el vídeo entre los archivos que ya leyó estado().
    override suspend fun enlace(token: String, transferId: String, estado: NubeNzb.Estado): Desbloqueado {
        val (link, name, size) = Debrid.elegir(estado.archivos, null, null)
            ?: throw FalloDebrid("no tiene vídeo")
        // Only the part of the name after the last slash is kept.
        return Desbloqueado(link, name.substringAfterLast('/'), size, "Premiumize")
    }

    override suspend fun estado(token: String, transferId: String): NubeNzb.Estado {
        val (i, o) = Debrid.pedir(api("transfer/list", token), null)
        comprobar(i, o)
        val transfers = o.optJSONArray("transfers") ?: JSONArray()
        // The id is compared as text, so a numeric id in the JSON still matches transferId.
        val t = (0 until transfers.length()).mapNotNull { transfers.optJSONObject(it) }
            .firstOrNull { it.opt("id")?.toString() == transferId }
            ?: throw FalloDebrid("ya no está en su lista (not_found)")
        val status = t.optString("status").lowercase()
        // These states end polling with a failure and no progress.
        if (status == "banned" || status == "timeout" || status == "error" || status == "deleted") {
            return NubeNzb.Estado(
                listo = false,
                progreso = null,
                fallo = t.optString("message").ifEmpty { "no ha podido bajarlo" },
            )
        }
        // Any other state still counts as in progress, and an absent progress reads as NaN, which
        // is reported as null.
        if (status != "finished" && status != "seeding") {
            val p = t.optDouble("progress")
            return NubeNzb.Estado(listo = false, progreso = if (p.isNaN()) null else p, fallo = null)
        }
        val out = ArrayList<Triple<String, String, Long>>()
        // The text "null" is treated like an empty value. A transfer with a file id is one item;
        // otherwise its folder is listed.
        val fileId = t.optString("file_id").takeIf { it.isNotEmpty() && it != "null" }
        if (fileId != null) {
            val (ii, oo) = Debrid.pedir(api("item/details?id=${codificar(fileId)}", token), null)
            comprobar(ii, oo)
            val link = oo.optString("link")
            if (link.isNotEmpty()) out.add(Triple(link, oo.optString("name"), oo.optLong("size")))
        } else {
            val folder = t.optString("folder_id").takeIf { it.isNotEmpty() && it != "null" }
                ?: throw FalloDebrid("no dio el enlace")
            leerFolder(token, out, folder, 0)
        }
        // archivos can be empty when no item had a link, and enlace() then throws.
        return NubeNzb.Estado(listo = true, progreso = 1.0, fallo = null, archivos = out)
    }

    // Recorre la carpeta y, como mucho, un nivel de subcarpetas.
    private suspend fun leerFolder(
        token: String, out: MutableList<Triple<String, String, Long>>,
        folderId: String, profundidad: Int,
    ) {
        val (i, o) = Debrid.pedir(api("folder/list?id=${codificar(folderId)}", token), null)
        comprobar(i, o)
        val content = o.optJSONArray("content") ?: return
        for (n in 0 until content.length()) {
            val c = content.optJSONObject(n) ?: continue
            if (c.optString("type") == "folder") {
                // Depth 0 is the transfer folder and depth 1 its subfolders; anything deeper is
                // skipped.
                if (profundidad < 1) leerFolder(token, out, c.optString("id"), profundidad + 1)
            } else {
                val link = c.optString("link")
                if (link.isNotEmpty()) out.add(Triple(link, c.optString("name"), c.optLong("size")))
            }
        }
    }

    override suspend fun mandar(token: String, url: String, bytes: ByteArray?, nombre: String): String {
        val b = MultipartBody.Builder().setType(MultipartBody.FORM)
        if (bytes != null) {
            // The name is cut to 120 characters and every character other than a word character,
            // dot, hyphen or space becomes "_", so "Show: S01/E02" becomes "Show_ S01_E02.nzb". An
            // empty name gives "video.nzb".
            val fn = nombre.take(120).replace(Pattern.compile("[^\\w.\\- ]").toRegex(), "_")
                .ifEmpty { "video" } + ".nzb"
            b.addFormDataPart("src", fn, bytes.toRequestBody("application/octet-stream".toMediaType()))
        } else b.addFormDataPart("src", url)
        val (i, o) = Debrid.pedir(api("transfer/create", token), null, b.build())
        comprobar(i, o)
        // A missing or empty id throws.
        return o.opt("id")?.toString()?.ifEmpty { null } ?: throw FalloDebrid("no dio el enlace")
    }
}
