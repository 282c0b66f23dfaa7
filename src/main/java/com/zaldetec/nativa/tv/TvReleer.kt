package com.zaldetec.nativa.tv

/**
 * Vuelve a leer una fuente. Un fallo se ignora.
 */
internal suspend fun releerFuente(fuente: String) {
    // Any exception from the read is dropped, so the caller carries on.
    try {
        Tv.actualizarYa(fuente)
    } catch (_: Exception) {
    }
}
