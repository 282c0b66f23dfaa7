/*
 * Compose calls dispose when the effect leaves composition or its keys change, and this forwards
 * that moment to ya on the held ClavePendiente.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.DisposableEffectResult

class ClavePendienteDisposable(private val p: ClavePendiente) : DisposableEffectResult {
    override fun dispose() {
        p.ya()
    }
}
