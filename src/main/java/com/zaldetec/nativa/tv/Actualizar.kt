package com.zaldetec.nativa.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Actualiza una fuente y entrega el resultado a [alAcabar] en el hilo principal.
 */
suspend fun actualizar(
    id: String,
    alAcabar: (String, Boolean) -> Unit,
) {
    // A failure reports the exception message, or a fixed text, paired with true.
    val r =
        try {
            Tv.actualizarYa(id)
            Tv.dicho(id)
        } catch (e: Exception) {
            (e.message ?: "No se ha podido leer.") to true
        }
    // The callback always runs on the main thread, after success or failure.
    withContext(Dispatchers.Main) { alAcabar(r.first, r.second) }
}
