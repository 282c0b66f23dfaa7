package com.zaldetec.nativa.tv

/**
 * Actualiza una fuente de complemento; los errores se ignoran.
 */
suspend fun actualizarFuenteAddon(f: FuenteTv) {
    // Failures are swallowed, so this refresh never throws to its caller.
    try {
        Tv.actualizarYa(f.id)
    } catch (_: Exception) {
    }
}
