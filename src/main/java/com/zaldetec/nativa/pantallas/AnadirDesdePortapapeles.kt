package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

/** Mete lo pegado en lo que toque y avisa de cómo ha ido. */
internal suspend fun suspendAnadirDesdePortapapeles(
    t: String, app: App) {
    try {
        val (donde, lista) = anadirLoPegado(t)
        // Set only after anadirLoPegado succeeds, so a failed paste marks nothing changed.
        cambiado = true
        app.avisar(donde, lista)
    } catch (ex: Exception) {
        app.avisar(ex.message ?: "No se ha podido añadir.",
            true)
    }
}
