package com.zaldetec.nativa.telegram

/** Intenta refrescar el catálogo en silencio; si falla, el error se ignora. */
internal suspend fun conectarActualizar(usuario: String) {
    // Any exception from the refresh is swallowed, so callers never see a failure.
    try { Bots.actualizarCatalogo(false, usuario) } catch (_: Exception) {}
}
