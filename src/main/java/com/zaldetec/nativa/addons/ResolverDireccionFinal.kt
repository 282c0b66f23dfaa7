package com.zaldetec.nativa.addons

import okhttp3.Request

/**
 * Sigue el enlace pidiendo un solo byte (Range 0-0) y se queda con la dirección final tras las
 * redirecciones. Si falla, devuelve null.
 */
internal suspend fun direccionFinalDeUrl(url: String, enlace: Enlace): String? = try {
    val builder = Request.Builder()
        .url(url)
        .header("Range", "bytes=0-0")
        .header("User-Agent", "AppDedicada")
    // Caller headers go last so that, since header() replaces by name, they override the default
    // Range and User-Agent.
    enlace.cabeceras.forEach { (k, v) -> builder.header(k, v) }
    // OkHttp follows redirects, so the response's request holds the last URL reached; use closes
    // the body.
    Enlaces.red.newCall(builder.build()).execute().use { it.request.url.toString() }
} catch (e: Exception) { null }
