package com.zaldetec.nativa.ui

import android.view.ViewGroup
import androidx.compose.runtime.DisposableEffectResult

/** Al salir del trailer: deja de mirar, libera la navegación, sale del modo cine y devuelve el foco
 *  a la primera vista del contenido de la actividad. */
internal class CapaTrailerSalida(private val app: App) : DisposableEffectResult {

    override fun dispose() {
        app.viendo = false; app.nav.libre = false
        modoCine(app, false)
        // Focus moves only after navigation is released and cinema mode is left.
        app.actividad?.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)?.requestFocus()
    }
}
