package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zaldetec.nativa.catalogo.Fuente
import com.zaldetec.nativa.catalogo.Obra

/** Estado de paginación de una fila de Inicio. */
class FilaDeInicio {
    /**
     * Snapshot list, so Compose redraws the row when works are added.
     */
    val obras = SnapshotStateList<Obra>()
    var buscando by mutableStateOf(false)        // ¿hay petición de ESTA fila en vuelo?
    var fuente: Fuente? = null                   // de DÓNDE seguir paginando
    var acabada by mutableStateOf(false)         // la fuente ya dio todo
    /**
     * Plain fields, not snapshot state: writes to version, reintentos and falloEn never trigger
     * recomposition.
     */
    var version = 0
    var reintentos = 0
    var falloEn = 0L                             // momento del último fallo de ESTA fila
}
