/*
 * Downloads the account's settings by paging through the server's /datos feed from the start,
 * keeping only entries tagged "ajustes" and folding them into one map keyed by their second
 * element.
 */
package com.zaldetec.nativa.datos

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AjustesDelServidor(
	private val servidor: String,
	private val token: String,
) {
	/** Todos los ajustes de la cuenta, pedidos página a página al servidor. */
	suspend operator fun invoke(scope: CoroutineScope): HashMap<String, JSONObject> = HashMap<String, JSONObject>().apply {
		var hasta = 0
		var respuesta = Cuenta.pedir(servidor, "/datos?desde=$hasta", token = token, espera = 15000)
		while (true) {
			respuesta.optJSONArray("entradas")?.let {
				for (i in 0 until it.length()) {
					val entrada = it.optJSONArray(i) ?: continue
					if (entrada.optString(0) != "ajustes") continue
					// A null value deletes the key, so a later page can undo an earlier one; a
					// non-object value is skipped.
					if (entrada.isNull(2)) remove(entrada.optString(1))
					else put(entrada.optString(1), entrada.opt(2) as? JSONObject ?: continue)
				}
			}
			hasta = respuesta.optInt("hasta", hasta)
			// A missing "mas" ends the loop.
			if (!respuesta.optBoolean("mas")) break
			respuesta = Cuenta.pedir(servidor, "/datos?desde=$hasta", token = token, espera = 15000)
		}
	}
}
