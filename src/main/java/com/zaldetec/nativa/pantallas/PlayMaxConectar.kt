/*
 * Starts a new PlayMax authorization and then triggers a repaint.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableIntState

internal suspend fun playMaxConectar(repintar: MutableIntState) {
    // If the call succeeds, dice keeps whatever value it had before.
    try { nuevaAutorizacion() } catch (e: Exception) {
        EstadoPlayMax.dice = e.message ?: "No se ha podido conectar."
    }
    repintar.intValue++
}
