package com.zaldetec.nativa.addons

internal suspend fun cargar22(u: String) {
    // Any Exception from alDia is dropped without logging, unlike cargar3.
    try {
        Addons.alDia(u)
    } catch (_: Exception) {
    }
}
