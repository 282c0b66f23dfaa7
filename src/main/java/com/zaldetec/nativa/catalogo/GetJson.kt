/*
 * Fetches a URL with the given query parameters through Libre.red and parses a 200 body as a JSON
 * array if it starts with "[", otherwise as an object. A 404 gives an empty object and any other
 * status gives null at once. A 429 or a thrown exception uses up one of three attempts, and null
 * is returned when all are spent.
 */
package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.Log
import kotlinx.coroutines.delay
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

// Pide un JSON (objeto o array) con hasta 3 intentos.
suspend fun getJson(url: String, params: Array<Pair<String, String>>): Any? {
    val httpUrl = url.toHttpUrl().newBuilder().apply {
        params.forEach { (k, v) -> addQueryParameter(k, v) }
    }.build()
    // intento runs from 0 to 2, and return@repeat only ends the current attempt.
    repeat(3) { intento ->
        try {
            Libre.red.newCall(
                Request.Builder()
                    .url(httpUrl)
                    .header(
                        "User-Agent",
                        "PlayerStream/0.1 (reproductor multimedia; https://reproductor.example; soporte@reproductor.example)"
                    )
                    .build()
            ).execute().use { res ->
                val codigo = res.code
                if (codigo == 200) {
                    val texto = res.body!!.string().trim()
                    // A malformed body throws here, and the catch below counts that as a failed
                    // attempt.
                    return if (texto.startsWith("[")) JSONArray(texto) else JSONObject(texto)
                }
                if (codigo == 404) return JSONObject()
                // Rate limit: se espera lo que indique Retry-After y se reintenta.
                if (codigo == 429) {
                    val retry = ReglasRed.esperaRetryMs(res.header("Retry-After"))
                    delay(retry)
                    return@repeat
                }
                Log.w("PlayerStream", "LIBRE ${httpUrl.host}: HTTP $codigo")
                return null
            }
        } catch (e: Exception) {
            // Solo el tipo de la excepción, sin el mensaje.
            Log.w("PlayerStream", "LIBRE ${httpUrl.host}: ${e.javaClass.simpleName}")
            // Waits 1, 2, then 3 seconds, so the third failure still pauses before null is
            // returned.
            delay(1_000L * (intento + 1)) // backoff
        }
    }
    return null
}
