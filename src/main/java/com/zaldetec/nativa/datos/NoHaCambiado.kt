/*
 * Keeps a process-wide, thread-safe map from caller keys to an ETag and cached data, and sends
 * conditional HTTP GETs with that ETag. A caller passes etag(clave) to pedirCrudo; on 304 it
 * reuses dato(clave), otherwise it stores the new ETag and result with guardar.
 */
package com.zaldetec.nativa.datos

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

object NoHaCambiado {

    const val TOPE = 200

    class Guardada(val etag: String, val dato: Any?)
    private val guardadas = ConcurrentHashMap<String, Guardada>()

    fun etag(clave: String): String? = guardadas[clave]?.etag

    fun dato(clave: String): Any? = guardadas[clave]?.dato

    /**
     * A null or malformed ETag removes any existing entry, so old data is never left paired with
     * an unusable tag.
     */
    fun guardar(clave: String, etag: String?, dato: Any? = null) {
        if (etag != null && valida(etag)) {
            guardadas[clave] = Guardada(etag, dato)
        } else {
            guardadas.remove(clave)
        }
    }

    fun borrar(clave: String) { guardadas.remove(clave) }

    fun olvidar(prefijo: String) {
        val viejas = guardadas.keys.filter { it.startsWith(prefijo) }
        viejas.forEach { guardadas.remove(it) }
    }

    fun cuantas(prefijo: String = ""): Int = guardadas.keys.count { it.startsWith(prefijo) }

    class Crudo(val codigo: Int, val texto: String, val etag: String?)

    @Throws(IOException::class)
    fun pedirCrudo(url: String, enviar: Map<String, String>, etag: String?, timeoutMs: Int): Crudo {
        val con = URL(url).openConnection() as HttpURLConnection
        con.connectTimeout = timeoutMs
        con.readTimeout = timeoutMs
        con.useCaches = false
        enviar.forEach { (k, v) -> con.setRequestProperty(k, v) }
        if (etag != null) con.setRequestProperty("If-None-Match", etag)
        return try {
            val code = con.responseCode
            // A 304 carries no body, so the text is empty; the finally block still disconnects.
            if (code == 304) return Crudo(code, "", con.getHeaderField("ETag"))
            // errorStream can be null, which leaves the text empty.
            val stream = if (code >= 400) con.errorStream else con.inputStream
            val texto = stream?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
            Crudo(code, texto, con.getHeaderField("ETag"))
        } finally { con.disconnect() }
    }

    /**
     * Accepts a quoted value of at most 200 characters, optionally prefixed W/. For example,
     * W/"a1" passes, a1 fails, and any comma or line break fails.
     */
    fun valida(etag: String?): Boolean {
        if (etag.isNullOrEmpty() || etag.length > 200) return false
        val nucleo = etag.removePrefix("W/")
        if (nucleo.length < 2 || nucleo.first() != '"' || nucleo.last() != '"') return false
        return etag.none { it == ',' || it == '\r' || it == '\n' }
    }
}
