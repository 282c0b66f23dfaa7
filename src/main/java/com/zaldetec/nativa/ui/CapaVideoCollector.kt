package com.zaldetec.nativa.ui

import com.zaldetec.nativa.datos.Vigilante
import kotlinx.coroutines.flow.FlowCollector

/** Le pasamos al Vigilante si la reproducción está en pausa. */
internal object CapaVideoCollector : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Forwards every emitted value as it comes, true meaning paused.
        Vigilante.alPausar(value)
    }
}
