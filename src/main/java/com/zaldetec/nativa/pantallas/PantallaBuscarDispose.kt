package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.ui.App

/** Al salir de la pantalla, si hay texto escrito, lo suelta. */
class PantallaBuscarDispose(private val app: App, private val espera: MutableState<Boolean>) : DisposableEffectResult {
    override fun dispose() {
        // With empty text, dispose does nothing and pantallaBuscarSoltar is not called.
        if ( Busqueda.texto.length > 0) pantallaBuscarSoltar(app, espera)
    }
}
