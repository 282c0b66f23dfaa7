/*
 * Re-wraps an existing key: derives a fresh key from the account's user name and the new password,
 * then encrypts {"llave": llave} with it.
 */
package com.zaldetec.nativa.datos

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class CambiarClaveEnvuelta(
	private val c: JSONObject,
	private val nueva: String,
	private val llave: String,
) {
	/** La llave cifrada con la NUEVA clave. */
	suspend operator fun invoke(scope: CoroutineScope): JSONObject? {
		val quien = c.optString("usuario")
		val nuevaLlave = Cuenta.llaveDe(quien, nueva)
		val envuelta = Cuenta.cifrar(nuevaLlave, org.json.JSONObject().put("llave", llave))
		return envuelta
	}
}
