package com.zaldetec.nativa.addons

import com.zaldetec.nativa.datos.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pide al servicio Debrid y lee su respuesta con formato JSON.
 *
 * Devuelve un PAR `Pair(código, respuesta)`: el código HTTP y el JSON que
 * mandó el servicio (un objeto vacío si no se entendió).
 *
 * `metodo` DELETE borra; si no, con `cuerpo` se hace POST y sin él GET.
 *
 * `deFondo` se pasa al turno del servicio (Debrid.turno).
 *
 * `E/S`: red (HTTP), por eso corre en Dispatchers.IO.
 */
suspend fun pedir(url: String, deFondo: Boolean = false, clave: String? = null, metodo: String = "GET", cuerpo: RequestBody? = null): Pair<Int, JSONObject> = withContext(Dispatchers.IO) {
    // Se espera el turno del servicio antes de la llamada.
    val nombre = Debrid.servicioDe(url)
    // This waits for the service's turn before sending. A URL that matches no known service skips
    // the wait.
    if (nombre != null) Debrid.turno(nombre, deFondo)
    val req = Request.Builder().url(url).header("User-Agent", "AppDedicada")
    if (clave != null) req.header("Authorization", "Bearer $clave")
    when (metodo) {
        "DELETE" -> req.method("DELETE", ByteArray(0).toRequestBody())
        else -> if (cuerpo != null) req.method("POST", cuerpo)
    }
    // execute() bloquea el hilo hasta recibir la respuesta.
    Debrid.red.newCall(req.build()).execute().use { resp ->
        // Si el servicio pide ir más despacio (429/503), sus comprobaciones
        // se pausan 5 minutos.
        val codigoHttp = resp.code
        // The 5-minute pause is recorded only when the URL maps to a known service. The response
        // is still parsed and returned to the caller.
        if ((codigoHttp == 429 || codigoHttp == 503) && nombre != null) {
            Debrid.FRENOS[nombre]?.let { it.pausaHasta = System.currentTimeMillis() + 300_000L }
            Log.w("PlayerStream", "Debrid ${Debrid.NOMBRES[nombre]}: pide ir más despacio (HTTP $codigoHttp); las comprobaciones, en pausa 5 min")
        }
        // El cuerpo se lee con un tope de 8 MiB.
        val texto = Addons.textoConTope(resp.body, 8 * 1024 * 1024L)
        // An empty, truncated or non-JSON body becomes an empty object. Callers should check the
        // status code instead of relying on fields.
        val raiz = try {
            // Una respuesta que es una LISTA se envuelve en un objeto bajo
            // "lista": quien llama siempre lee un objeto.
            if (texto.trim().startsWith("[")) JSONObject().put("lista", JSONArray(texto)) else JSONObject(texto)
        } catch (_: Exception) {
            JSONObject()
        }
        Pair(codigoHttp, raiz)
    }
}
