package com.zaldetec.nativa.addons

/** Pone al día el addon de esa dirección (un fallo se ignora) y luego pide recargar los dedicados. */
internal suspend fun ponerDesactivado(url: String) {
    try { Addons.alDia(url) } catch (e: Exception) { }
    // The reload request runs even when the update above throws.
    Dedicados.recargarLuego()
}
