package com.zaldetec.nativa.ui

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicBoolean

/** Al salir marca el trailer como no vivo y, si estaba en modo «solo este», lo quita y vuelve a
 *  aplicar [TrailerRed]. */
internal class CapaTrailerVivo(private val vivo: AtomicBoolean) : DisposableEffectResult {

    /**
     * soloEste is reset before aplicar runs, so aplicar reads it as false.
     */
    override fun dispose() { vivo.set(false); if (TrailerRed.soloEste) { TrailerRed.soloEste = false; TrailerRed.aplicar() } }
}
