package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.addons.app.estrenos.FuentePlayMax

internal class ClavePropiaDisposable(
    private val vDelegate: MutableState<String>,
    private val puestaDelegate: MutableState<String>,
) : DisposableEffectResult {
    // Al salir, guarda la clave solo si ha cambiado; vacía la quita.
    override fun dispose() {
        val v = vDelegate.value.trim()
        // Both sides are trimmed, so edits that only add or drop surrounding spaces are not saved.
        if (v != puestaDelegate.value.trim()) {
            FuentePlayMax.ponerClave(v.ifEmpty { null })
        }
    }
}
