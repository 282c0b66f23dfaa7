package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.addons.app.estrenos.FuenteMotn

internal class MotnDisposable(
    private val vDelegate: MutableState<String>,
    private val puestaDelegate: MutableState<String>,
) : DisposableEffectResult {
    // Al salir, guarda la clave solo si ha cambiado; vacía la quita.
    override fun dispose() {
        val v = vDelegate.value.trim()
        // Surrounding spaces are ignored on both sides, so whitespace-only edits never reach the
        // stored key.
        if (v != puestaDelegate.value.trim()) {
            FuenteMotn.ponerClave(v.ifEmpty { null })
        }
    }
}
