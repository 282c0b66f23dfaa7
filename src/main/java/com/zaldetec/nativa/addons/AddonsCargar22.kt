package com.zaldetec.nativa.addons

internal suspend fun cargarPrueba(u: String) {
    // Any Exception from alDia is dropped without logging, unlike cargarUrls.
    try {
        Addons.alDia(u)
    } catch (_: Exception) {
    }
}
