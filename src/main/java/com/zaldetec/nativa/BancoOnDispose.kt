/*
 * Compose disposable-effect result that closes the given MotorNativo when its effect leaves the
 * composition.
 */
package com.zaldetec.nativa

import androidx.compose.runtime.DisposableEffectResult
import com.zaldetec.nativa.motor.MotorNativo

class BancoOnDispose(
    private val motor: MotorNativo
) : DisposableEffectResult {
    override fun dispose() {
        motor.cerrar()
    }
}
