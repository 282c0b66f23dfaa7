package com.zaldetec.nativa.addons

/** Pone al día el addon de esa dirección; si falla, se ignora. */
internal suspend fun ponerDeLaCuenta(url: String) {
    // Every Exception from the update is dropped; Errors still propagate.
    try { Addons.alDia(url) } catch (e: Exception) { }
}
