package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.AddonPuesto
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.ui.App

/** Pone al día un addon y avisa de si traía cosas nuevas. */
internal suspend fun suspendComprobarAddon(app: App, a: Addons,
    p: AddonPuesto) {
    try {
        val nuevo = a.alDia(p.url)
        app.avisar(if (nuevo) "Tenía cosas nuevas: ya están." else
            "Al día.")
    } catch (ex: Exception) {
        // Failures become an error notice instead of propagating; a null message falls back to
        // fixed text.
        app.avisar(ex.message ?: "No contesta.", true)
    }
}
