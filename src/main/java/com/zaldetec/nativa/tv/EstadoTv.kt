package com.zaldetec.nativa.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Panel de TV: grupo abierto, búsqueda y foco. */
internal object EstadoTv {
    /** Grupo abierto, null = lista de grupos. */
    var grupo by mutableStateOf<String?>(null)
    var nombreGrupo by mutableStateOf("")

    var texto by mutableStateOf("")
    var buscado by mutableStateOf("")
    /**
     * This is a plain HashMap rather than Compose state, so adding or replacing an entry triggers
     * no recomposition.
     */
    val ventanas = HashMap<String, VentanaLista>()
    var enfocado by mutableIntStateOf(0)
    var moviendo by mutableStateOf<String?>(null)
    /**
     * null means no value is set.
     */
    var irA by mutableStateOf<Int?>(null)
    /** Ventana de la lista de grupos. */
    val ventanaGrupos = VentanaLista()

}
