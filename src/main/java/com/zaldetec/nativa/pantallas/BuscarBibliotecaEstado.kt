/*
 * Binds the App and a Boolean MutableState into a one-argument callback, casting the argument to
 * the type each kind expects before dispatch.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.ui.App

/** Tipo 0 recibe un DisposableEffectScope; el resto, un texto. */
class BuscarBibliotecaEstado(private val app: App, private val estado: MutableState<Boolean>, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? = when (kind) {
        // A null argument, or one of the wrong type, fails this cast.
        0 -> lambdaEstado0(app, estado, o as DisposableEffectScope)
        else -> lambdaEstado1(app, estado, o as String)
    }
}
