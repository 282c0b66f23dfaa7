package com.zaldetec.nativa.tv

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.Reader
import java.net.URI
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import okhttp3.OkHttpClient
import okhttp3.Request

/** La red de la tele: pide listas, guías y portales con sus cabeceras. */
object Bajar {
    val red: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15L, TimeUnit.SECONDS)
            .readTimeout(60L, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }

    /** Abre [url] con [cabeceras]; un corte de red da FalloRedTv y un HTTP fallido, FalloTv. */
    fun abrir(url: String, cabeceras: Map<String, String> = emptyMap()): InputStream {
        val pedido = Request.Builder().url(url)
        cabeceras.forEach { (k, v) -> pedido.header(k, v) }
        if (cabeceras.keys.none { it.equals("User-Agent", true) }) pedido.header("User-Agent", "PlayerStream")
        val resp = try {
            red.newCall(pedido.build()).execute()
        } catch (e: IOException) {
            throw FalloRedTv("No responde (${e.javaClass.simpleName}).")
        }
        if (!resp.isSuccessful) {
            resp.close()
            throw FalloTv("${sitio(url)} contesta HTTP ${resp.code}.")
        }
        return resp.body.byteStream()
    }

    /** Lector UTF-8 de lo bajado; si llega comprimido con gzip, lo descomprime. */
    fun lector(s: InputStream): Reader {
        val b = BufferedInputStream(s, 64 * 1024)
        b.mark(2)
        val gzip = b.read() == 0x1f && b.read() == 0x8b
        b.reset()
        val plano = if (gzip) GZIPInputStream(b, 64 * 1024) else b
        return plano.reader(Charsets.UTF_8).buffered(64 * 1024)
    }

    /** El sitio de una dirección, para los avisos y el registro. */
    fun sitio(url: String): String =
        try { URI(url.trim()).host } catch (_: Exception) { null } ?: url.substringAfter("://").substringBefore('/').take(60)
}
