/*
 * Sends a service request through the shared OkHttp client and returns the status with the
 * JSON-parsed body. A 429 is retried up to three times; a 401 or 403 on a token call gets one
 * renewal and retry.
 */
package com.zaldetec.nativa.datos

import kotlinx.coroutines.delay
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.json.JSONTokener
import java.io.IOException

suspend fun Seguimiento.Servicio.peticion(
    metodo: String, ruta: String, cuerpo: JSONObject?,
    query: String, conToken: Boolean = true, renovado: Boolean = false,
): Pair<Int, Any?> {
    var codigo = 0
    var texto = ""
    // Up to 3 attempts while the server answers 429
    for (intento in 0 until 3) {
        var url = base + ruta
        // Extras follow the path's own query, so "/a?x=1" plus params "p=2" gives "/a?x=1&p=2".
        val sep = if ('?' in ruta) "&" else "?"
        val extra = listOf(params(), query).filter { it.isNotEmpty() }.joinToString("&")
        if (extra.isNotEmpty()) url += sep + extra

        val pet = Request.Builder().url(url).also {
            cabeceras(it, conToken)
            if (cuerpo != null) {
                it.method(metodo, cuerpo.toString().toRequestBody(Seguimiento.JSON_T))
            } else if (metodo == "POST") {
                it.method("POST", "".toRequestBody(Seguimiento.JSON_T))
            } else {
                it.method("GET", null)
            }
        }.build()
        val respuesta = try {
            Seguimiento.red.newCall(pet).execute()
        } catch (e: IOException) {
            throw FalloSeg("$nombre no contesta (${e::class.java.simpleName}).")
        }
        respuesta.use { resp ->
            codigo = resp.code
            texto = resp.body?.string() ?: ""
            // Waits Retry-After seconds, or 10 when the header is absent or not a number, capped
            // at 30 s, so "45" waits 30000 ms.
            if (codigo == 429) delay(
                ((resp.header("Retry-After")?.toDoubleOrNull() ?: 10.0) * 1000)
                    .toLong().coerceAtMost(30_000L)
            )
        }
        if (codigo == 429) continue
        break
    }
    if (codigo == 429) {
        // If the answer is still 429 after three tries, the service's frenado entry is set five
        // minutes ahead.
        Seguimiento.frenado[k] = System.currentTimeMillis() + 300_000L
        Log.w("PlayerStream", "$nombre: 429 (demasiadas peticiones); en pausa 5 min")
    }
    if ((codigo == 401 || codigo == 403) && conToken) {
        // After one renewal, a second refusal ends in Caducado rather than renewing again.
        if (renovado) throw Caducado()
        if (renovar()) return peticion(metodo, ruta, cuerpo, query, conToken, true)
        throw Caducado()
    }
    val datos: Any? = try { JSONTokener(texto).nextValue() } catch (e: Exception) { null }
    return codigo to datos
}
