package com.zaldetec.nativa.pantallas

/** Cierra la [AirPlay.Sesion]. */
internal suspend fun intentarCerrar(s: AirPlay.Sesion) {
    // Exceptions from cerrar reach the caller; nothing here catches them.
    s.cerrar()
}
