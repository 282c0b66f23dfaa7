package com.zaldetec.nativa.datos

/** Sincroniza una vez y devuelve Sincro.bien. */
internal suspend fun vuelta(): Boolean {
    Sincro.sincronizar()
    // bien is read after sincronizar finishes; its exceptions reach the caller.
    return Sincro.bien
}
