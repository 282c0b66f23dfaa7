/*
 * Sends one JSON request to an account server and returns the parsed reply. It posts datos when
 * set and otherwise makes a GET, uses one timeout for connecting and reading, and turns exceptions
 * into FalloCuenta.
 */
package com.zaldetec.nativa.datos

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class PedirCuenta(
	private val servidor: String,
	private val ruta: String,
	private val datos: JSONObject?,
	private val token: String?,
	private val esperaMs: Int,
) {
	suspend operator fun invoke(scope: CoroutineScope): JSONObject {
		/* Una copia modificada no puede conectarse a las cuentas de PlayerStream. */
		if (Cuenta.esPlayerStream(servidor) && !FirmaApp.esOficial()) throw FalloCuenta("Esta copia de la app está modificada y no puede conectarse a las cuentas de PlayerStream. Instala la app oficial.", 403)
		val conexion = (URL(Cuenta.url(servidor) + ruta).openConnection() as HttpURLConnection).apply {
			connectTimeout = esperaMs
			readTimeout = esperaMs
			setRequestProperty("Content-Type", "application/json; charset=utf-8")
			/* Identifica este aparato ante el servidor. */
			setRequestProperty("X-Aparato", Cuenta.aparato())
			if (token != null) setRequestProperty("Authorization", "Bearer $token")
		}
		try {
			if (datos != null) {
				conexion.requestMethod = "POST"
				conexion.doOutput = true
				conexion.outputStream.use { it.write(datos.toString().toByteArray(Charsets.UTF_8)) }
			}
			val codigo = conexion.responseCode
			// errorStream can be null, which leaves the body empty.
			val flujo = if (codigo >= 400) conexion.errorStream else conexion.inputStream
			val cuerpo = if (flujo != null) BufferedReader(InputStreamReader(flujo, Charsets.UTF_8), 8192).readText() else ""
			// A success body that is not valid JSON throws here and is reported by the generic
			// catch below as an unreachable server.
			if (codigo < 400) return JSONObject(cuerpo)
			// Uses the reply's "error" field when present, else the status; a 500 with a
			// plain-text body gives "HTTP 500".
			val error = (try { JSONObject(cuerpo).optString("error") } catch (e: Exception) { "" })
				.ifEmpty { "HTTP $codigo" }
			throw FalloCuenta(Cuenta.tapar(error), codigo)
		} catch (e: FalloCuenta) {
			// Rethrown untouched so the generic handler below does not rewrap it with a different
			// message.
			throw e
		} catch (e: Exception) {
			throw FalloCuenta(Cuenta.tapar("No se encuentra el servidor (" + (if (Cuenta.esPlayerStream(servidor)) "PlayerStream" else Cuenta.url(servidor)) + "): ${e.javaClass.simpleName}"))
		} finally {
			// Runs on every path, including the early return.
			conexion.disconnect()
		}
	}
}
