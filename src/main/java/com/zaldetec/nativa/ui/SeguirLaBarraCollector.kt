package com.zaldetec.nativa.ui

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.nav.Elemento
import com.zaldetec.nativa.nav.GrupoUi
import kotlinx.coroutines.flow.FlowCollector

/** Recuerda el último foco dentro del contenido de la pantalla, fuera de la barra. */
class SeguirLaBarraCollector(
    private val barra: GrupoUi,
    private val app: App,
    private val ultimo: MutableState<Elemento?>,
) : FlowCollector<Elemento?> {
    override suspend fun emit(value: Elemento?) {
        // Null focus, focus on the bar, or focus outside the current screen group leaves the last
        // one untouched.
        if (value != null && !barra.contiene(value) && app.pantallaGrupo?.contiene(value) == true) {
            ultimo.value = value
        }
    }
}
