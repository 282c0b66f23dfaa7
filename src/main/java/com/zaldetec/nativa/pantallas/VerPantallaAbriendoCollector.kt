package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.snapshotFlow
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/**
 * Espera a que esta capa vuelva a ser la última de `app.capas` y entonces
 * llama a `app.cerrarEncima()`.
 */
internal class VerPantallaAbriendoCollector(private val app: App, private val capa: Capa) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // snapshotFlow re-reads app.capas on each state change, and first suspends until that
        // check yields true.
        snapshotFlow { app.capas.lastOrNull() == capa }.first(::verPantallaAbriendoFirst)
        // Runs only after the wait above ends. If the coroutine is cancelled first, it never runs.
        app.cerrarEncima()
    }
}
