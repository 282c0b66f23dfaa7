package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.datos.Comunes

/** Lo guarda al desaparecer el campo, no hace falta apretar nada.
 *  Comprueba que haya cambiado para no escribir a lo tonto. */
@Composable
private fun ClaveDisposableEffect(clave: String,
    valorDelegate: MutableState<String>,
    puestaDelegate: MutableState<String>) {
    DisposableEffect(clave) {
        // Runs when the field leaves composition or clave changes, so the edit is stored under the
        // old key.
        onDispose {
            val g = valorDelegate.value.trim()
            if (g != puestaDelegate.value.trim()) {
                // Blank text is stored as null.
                Comunes.poner(clave, g.ifEmpty {
                    null
                })
                cambiado = true
            }
        }
    }
}
