package com.zaldetec.nativa.pantallas

/** Pide permiso a la tele en la sesión. */
internal suspend fun pedirPermisoSesion(s: AirPlay.Sesion) {
    // Exceptions from pedirPermiso reach the caller; nothing here catches them.
    s.pedirPermiso()
}
