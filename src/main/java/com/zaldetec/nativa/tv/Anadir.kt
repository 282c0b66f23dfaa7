package com.zaldetec.nativa.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Carga una fuente y avisa del resultado en el hilo principal. */
internal suspend fun anadir(reciente: Boolean, fuente: FuenteTv, alAcabar: (String, Boolean) -> Unit) {
    val (mensaje, mal) = try {
        // A recent source skips the refresh but is re-crossed on the main thread afterwards, even
        // on failure.
        if (!reciente) Tv.actualizarYa(fuente.id)
        Tv.dicho(fuente.id)
    } catch (e: Exception) {
        (e.message ?: "No se ha podido leer.") to true
    }
    if (reciente) withContext(Dispatchers.Main) { Tv.recruzar() }
    withContext(Dispatchers.Main) { alAcabar(mensaje, mal) }
}
