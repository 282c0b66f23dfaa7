package com.zaldetec.nativa.ui

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

/** Al desmontarse, descuenta esta ventana en SinCapturasCuenta. */
class SinCapturasDispose(private val ventana: Window) : DisposableEffectResult {
    /**
     * Each dispose subtracts one for this window.
     */
    override fun dispose() {
        SinCapturasCuenta.poner(ventana, -1)
    }
}
