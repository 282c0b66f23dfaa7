package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.withFrameNanos
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.CoroutineScope

/** Tras dos fotogramas, lleva el foco al botón de la primera pestaña. No lo hace si el foco ya está fuera de la
 *  barra de grupo, y no falla si el botón no está. */
internal class EnfocarPestana(
    private val app: App,
    private val pestanas: List<Triple<*, String, Number>>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Two frames pass first, so the tab buttons are placed before buscar looks for them.
        withFrameNanos { }
        withFrameNanos { }
        // el foco está en otro lado: no lo traigas de vuelta a las pestañas
        val enfoque = app.nav.foco; val barra = app.barraGrupo
        if (enfoque != null && (barra == null || !barra.contiene(enfoque))) return
        // An empty list does nothing. The key uses the index as an integer, so index 2.0 becomes
        // "label · 2".
        pestanas.firstOrNull()?.let { (_, etiqueta, idx) ->
            app.nav.buscar("$etiqueta · ${idx.toInt()}")?.let(app.nav::enfocar) }
    }
}
