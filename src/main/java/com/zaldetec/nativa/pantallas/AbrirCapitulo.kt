/*
 * Builds a copy of q with the season held in t and episode n, then asks abrirOtroCapitulo to open
 * it. The user is warned before opening, and again if it fails.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.ui.App

/** Abre el capítulo n de la temporada elegida. */
suspend fun abrirCapitulo(app: App, q: QueVer, n: Int, actual: Enlace, t: MutableState<Int>) {
    app.avisar("Abriendo…")
    val ver = q.copy(temporada = t.value, episodio = n)
    val ok = abrirOtroCapitulo(app, ver, actual, false)
    if (!ok) app.avisar("No se puede abrir ese capítulo.", true)
}
