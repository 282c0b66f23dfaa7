package com.zaldetec.nativa.datos

import kotlinx.coroutines.CoroutineScope

internal class DeLaRespuestaDeLaClave(
	private val quien: String,
	private val clave: String,
) {
	/** La llave que sale del usuario y la clave. */
	suspend operator fun invoke(scope: CoroutineScope): String = Cuenta.llaveDe(quien, clave)
}
