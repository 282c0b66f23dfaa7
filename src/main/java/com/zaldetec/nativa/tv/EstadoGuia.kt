/*
 * Keeps the guide screen's state in one shared object: the delegated vars are Compose snapshot
 * state, so writing them recomposes their readers, while the map and version are plain fields.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Guía EPG. */
internal object EstadoGuia {
    var grupo by mutableStateOf<String?>(null)
    var fila by mutableIntStateOf(0)
    val ventana = VentanaLista()
    var t by mutableLongStateOf(0L)
    var t0 by mutableLongStateOf(0L)
    /**
     * A plain HashMap, not snapshot state, so changing it triggers no recomposition and it has no
     * locking.
     */
    val leidos = HashMap<Long, Triple<Long, Long, List<ProgramaGuia>>>()
    /** -1 = sin leer todavía. */
    var version = -1
    var llegadas by mutableIntStateOf(0)
    var filtro by mutableStateOf("todos")
    var elegidaDeportes by mutableIntStateOf(0)
    val ventanaDeportes = VentanaLista()
    var vistaDeportes by mutableStateOf("")
    var elegidaCanalesDep by mutableIntStateOf(0)
    val ventanaCanalesDep = VentanaLista()
}
