package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableIntState
import com.zaldetec.nativa.addons.app.estrenos.FuentePlayMax
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.flow.FlowCollector

/** Cuando llega true con el aviso de autorizar PlayMax abierto, una autorización pendiente
 * y aún sin sesión: cierra el aviso, mira la autorización y repinta. */
internal class PlayMaxAutorizacionCollector(
    private val app: App,
    private val repintar: MutableIntState,
) : FlowCollector<Boolean> {
    override suspend fun emit(autorizado: Boolean) {
        // Every condition must hold; a false emission or an existing session leaves the dialog and
        // state untouched.
        if (
            autorizado &&
                EstadoPlayMax.abierto &&
                EstadoPlayMax.pendiente != null &&
                FuentePlayMax.sesion() == null
        ) {
            EstadoPlayMax.abierto = false
            mirarAutorizacion(app)
            // Bumping the counter is what makes dependent composables redraw.
            repintar.intValue++
        }
    }
}
