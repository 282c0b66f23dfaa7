package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Estado compartido de la Biblioteca: filtro por tipo y subpágina observables por Compose. */
object EnBiblioteca {
    /**
     * Plain field, not Compose state, so changing it triggers no recomposition.
     */
    var desde = 0
    var tipo by mutableStateOf("todo")
    var sub by mutableStateOf("guardado")
}
