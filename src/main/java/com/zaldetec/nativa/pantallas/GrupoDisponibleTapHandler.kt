package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.zaldetec.nativa.catalogo.OfertaCatalogos

// Gesto de toque de GrupoDisponible en AjustesCatalogos.kt.

// Un grupo abierto pasa a plegado; uno plegado se vuelve a abrir.
private fun toggleGrupo(abierto: Boolean, grupo: OfertaCatalogos.Grupo) {
    // Removing a key that is not in plegados leaves it as it was.
    Abierto.plegados = if (abierto) Abierto.plegados + grupo.clave else Abierto.plegados - grupo.clave
}

/**
 * abierto and grupo are fixed when the handler is built, so every tap toggles from that state.
 */
internal class GrupoDisponibleTapHandler(
    private val abierto: Boolean,
    private val grupo: OfertaCatalogos.Grupo,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only taps are handled here.
        detectTapGestures(
            onTap = { toggleGrupo(abierto, grupo) },
        )
    }
}
