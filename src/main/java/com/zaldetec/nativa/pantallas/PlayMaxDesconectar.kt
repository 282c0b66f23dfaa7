/*
 * Disconnects PlayMax, clears the status text in dice and triggers a repaint.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableIntState
import com.zaldetec.nativa.addons.app.estrenos.FuentePlayMax

internal suspend fun playMaxDesconectar(repintar: MutableIntState) {
    // If this call throws, dice is not cleared and no repaint happens.
    FuentePlayMax.desconectar()
    EstadoPlayMax.dice = ""
    repintar.intValue++
}
