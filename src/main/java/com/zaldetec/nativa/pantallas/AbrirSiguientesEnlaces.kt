package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.ui.App

// Abre el enlace junto con los cuatro que vienen detrás de él en la lista.
internal suspend fun abrirSiguientesEnlaces(app: App, q: QueVer, en: Enlace, lista: List<Enlace>, i: Int) {
    // Yields fewer than four, or none, when the link sits near the end of the list.
    val siguientes = lista.drop(i + 1).take(4)
    abrir(app, q, en, siguientes)
}
