package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.ui.App

// Cierra el mando, olvida su forma y vuelve a intentar con el siguiente índice (k + 1).
internal suspend fun vigilarSiguiente(
    app: App, sesion: AirPlay.Sesion, nombre: String, q: QueVer, e: Enlace, pos: Double,
    mia: Int, urls: List<Pair<String?, ReglasEnvio.Forma>>, k: Int, clave: String?,
) {
    MandoTele.cerrar(app)
    // Cleared after closing, so the next attempt does not reuse this remote's forma.
    MandoTele.forma = null
    // Keeps the same session, position and clave and moves to the next index in urls.
    EnTeleAirPlay.intentar(app, sesion, nombre, q, e, pos, mia, urls, k + 1, clave)
}
