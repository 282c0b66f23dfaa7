package com.zaldetec.nativa.addons

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object Debrid {
    private suspend fun dlTorrent(url: String, clave: String, episodio: Int?, historial: String): Desbloqueado? {
        val body = JSONObject().put("url", url).put("async", true).json()
        val (_, r) = pedir("https://debrid-link.com/api/v2/seedbox/add", clave, body)
        if (!r.optBoolean("success")) throw FalloDebrid(r.optString("error").ifEmpty { "no dio el enlace" })
        val archivos = r.optJSONObject("value")?.optJSONArray("files") ?: return null
        // Solo cuentan los ficheros ya descargados del todo (o sin porcentaje)
        val listos = (0 until archivos.length()).map { archivos.getJSONObject(it) }
            .filter { !it.has("downloadPercent") || it.optInt("downloadPercent") == 100 }
            .map { Triple(it.optString("downloadUrl"), it.optString("name"), it.optLong("size")) }
        val (enlace, nombre, tam) = elegir(listos, episodio, historial)
            ?: throw FalloDebrid("no lo tiene en su caché")
        return Desbloqueado(enlace, nombre, tam, "Debrid-Link")
    }

    private val VIDEOS = setOf("mkv", "mp4", "avi", "m4v", "mov", "ts", "m2ts", "webm", "wmv", "mpg", "mpeg")
    /**
     * A name with no dot yields "", which is never in VIDEOS. The extension check ignores case.
     */
    private fun <T> Triple<T, String, *>.esVideo() = second.substringAfterLast('.', "").lowercase() in VIDEOS

    /** Junta el mensaje y el código de error de la respuesta, o null si no hay ninguno. */
    private fun errorAd(r: JSONObject): String? {
        val e = r.optJSONObject("error") ?: return null
        // Gives e.g. "Bad link (LINK_DOWN)". An empty code adds nothing, and if both parts are
        // empty the result is null.
        val aviso = listOf(e.optString("message"), e.optString("code").takeIf { it.isNotEmpty() }?.let { "($it)" })
            .filterNotNull().filter { it.isNotEmpty() }.joinToString(" ")
        return aviso.ifEmpty { null }
    }

    private fun form(vararg pares: Pair<String, String>): FormBody {
        val b = FormBody.Builder()
        pares.forEach { (k, v) -> b.add(k, v) }
        return b.build()
    }
    private fun JSONObject.json() = toString().toRequestBody("application/json".toMediaType())
    /**
     * JSON null and a missing key both read as "", never as the text "null".
     */
    private fun leerCuentaTxt(c: JSONObject?, clave: String): String = c?.opt(clave)?.takeUnless { it == JSONObject.NULL }?.toString().orEmpty()
    /**
     * The '|' stops key "ab" from matching a value stored under "abc".
     */
    private fun olvidarCoincide(clave: String, valor: String): Boolean = valor.startsWith("$clave|")
    private suspend fun noSeCancela(bloque: suspend () -> Unit) {
        // The block runs to the end even if the caller's coroutine is cancelled meanwhile.
        withContext(NonCancellable) { bloque() }
    }

    /** Se queda con el fichero más gordo. */
    private suspend fun pmDesbloquear(enlace: String, clave: String): Desbloqueado? {
        // The key is URL-encoded because it travels in the query string.
        val url = "https://www.premiumize.me/api/transfer/directdl?apikey=${java.net.URLEncoder.encode(clave, "UTF-8")}"
        val (_, r) = pedir(url, body = form("src" to enlace))
        if (r.optString("status") != "success") {
            throw FalloDebrid(r.optString("message").ifEmpty { "no dio el enlace" })
        }
        // An empty or absent content array leaves this null, so the single "location" field below
        // is used instead.
        val mejor = r.optJSONArray("content").let { c ->
            if (c == null) null else (0 until c.length()).map { c.getJSONObject(it) }.maxByOrNull { it.optLong("size") }
        }
        if (mejor != null) {
            // With no '/' in the path, the whole path is the name: "a/b/c.mkv" gives "c.mkv", and
            // "c.mkv" stays "c.mkv".
            return Desbloqueado(mejor.optString("link"), mejor.optString("path").substringAfterLast('/', mejor.optString("path")), mejor.optLong("size"), "Premiumize")
        }
        val url0 = r.optString("location")
        return if (url0.isEmpty()) null else Desbloqueado(url0, r.optString("filename"), r.optLong("filesize"), "Premiumize")
    }

    private suspend fun pmTorrent(enlace: String, clave: String, episodio: Int?, historial: String): Desbloqueado? {
        val url = "https://www.premiumize.me/api/transfer/directdl?apikey=${java.net.URLEncoder.encode(clave, "UTF-8")}"
        val (_, r) = pedir(url, body = form("src" to enlace))
        if (r.optString("status") != "success") {
            val m = r.optString("message").lowercase().let {
                // Any failure message containing "not", in any case (for example "Not cached"), is
                // reported as not cached; otherwise the server message or a generic one is used.
                if ("not" in it) "no lo tiene en su caché" else r.optString("message").ifEmpty { "no dio el enlace" }
            }
            throw FalloDebrid(m)
        }
        val archivos = r.optJSONArray("content")?.let { c ->
            (0 until c.length()).map { c.getJSONObject(it) }
        } ?: return null
        val (enl, ruta, tam) = archivos.map { Triple(it.optString("link"), it.optString("path"), it.optLong("size")) }
            .let { elegir(it, episodio, historial) } ?: throw FalloDebrid("el torrent no tiene vídeo")
        return Desbloqueado(enl, ruta.substringAfterLast('/', ruta), tam, "Premiumize")
    }

    private suspend fun rdDesbloquear(enlace: String, clave: String): Desbloqueado? {
        val (num, r) = pedir("https://api.real-debrid.com/rest/1.0/unrestrict/link", clave, form("link" to enlace))
        // A 4xx/5xx status with no error text is reported as "HTTP 503", for example.
        if (num >= 400 || r.has("error")) {
            throw FalloDebrid(r.optString("error").ifEmpty { "HTTP $num" })
        }
        val url = r.optString("download")
        return if (url.isEmpty()) null else Desbloqueado(url, r.optString("filename"), r.optLong("filesize"), "Real-Debrid")
    }

}
