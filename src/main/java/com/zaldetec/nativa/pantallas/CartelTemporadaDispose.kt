package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.DisposableEffectResult

/** Al desecharse, limpia la temporada a la vista solo si sigue siendo la de esta obra ([tmdb]). */
internal class CartelTemporadaDispose(private val tmdb: String) : DisposableEffectResult {
    override fun dispose() {
        // Another work may have set its own season since; that value is kept.
        if ((temporadaALaVista.value as Pair<String, *>?)?.first == tmdb) temporadaALaVista.value = null
    }
}
