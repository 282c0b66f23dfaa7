package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.reproductor.Eleccion
import com.zaldetec.nativa.ui.App

/** Pide a EnTele que ponga aqui el enlace, desde la posicion dada. */
private suspend fun preguntarPonerAqui(
    app: App,
    ver: QueVer,
    enlace: Enlace?,
    dispVividero: Double,
    el: Eleccion?,
) {
    // Only forwards to EnTele.ponerAqui; a null enlace or el is passed through as is.
    EnTele.ponerAqui(app, ver, enlace, dispVividero, el)
}
