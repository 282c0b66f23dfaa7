/*
 * Fetches JSON from an account server with a conditional request, returning the body and its ETag,
 * or a null body and the current ETag when unchanged; server and connection errors become
 * FalloCuenta.
 */
package com.zaldetec.nativa.datos

import org.json.JSONObject

class CuentaPedirSiCambia(private val servidor: String, private val token: String?, private val ruta: String, private val etag: String?, private val espera: Int) {
    fun pedirSiCambia(): Pair<JSONObject?, String?> {
        // Solo la app oficial puede conectarse a las cuentas de PlayerStream.
        if (Cuenta.esPlayerStream(servidor) && !FirmaApp.esOficial())
            throw FalloCuenta("Esta copia de la app está modificada y no puede conectarse a las cuentas de PlayerStream. Instala la app oficial.", 403)
        val headers = hashMapOf("Content-Type" to "application/json; charset=utf-8", "X-Aparato" to Cuenta.aparato())
        token?.let { headers["Authorization"] = "Bearer $it" }
        try {
            val crudo = NoHaCambiado.pedirCrudo("${Cuenta.url(servidor)}$ruta", headers, etag, espera)
            // Sin cambios: no hay cuerpo, solo el ETag vigente.
            if (crudo.codigo == 304 && etag != null) return null to (crudo.etag ?: etag)
            // Error text comes from the body's "error" field; an empty field or a non-JSON body
            // gives, for example, "HTTP 500".
            if (crudo.codigo >= 400) {
                val msg = try {
                    JSONObject(crudo.texto).optString("error").ifEmpty { "HTTP ${crudo.codigo}" }
                } catch (e: Exception) {
                    "HTTP ${crudo.codigo}"
                }
                throw FalloCuenta(Cuenta.tapar(msg), crudo.codigo)
            }
            return JSONObject(crudo.texto) to crudo.etag
        } catch (e: FalloCuenta) {
            throw e
        } catch (e: Exception) {
            val donde = if (Cuenta.esPlayerStream(servidor)) "PlayerStream" else Cuenta.url(servidor)
            // Any other failure, including a 2xx body that is not JSON, is reported by exception
            // class name with no status code passed.
            throw FalloCuenta(Cuenta.tapar("No se encuentra el servidor ($donde): ${e.javaClass.simpleName}"))
        }
    }
}
