package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.catalogo.Obra

/**
 * Estado del editor de colecciones.
 */
object EdCol {
    // Colección en edición (una copia); nulo = sin abrir.
    var col by mutableStateOf<ColeccionConf?>(null)
    // De un alta (a true) o de editar existente.
    var nueva by mutableStateOf(false)

    // v sube a cada apertura.
    var pestana by mutableStateOf("general")
    var v by mutableIntStateOf(0)
    // total y muestra se vacían en cada apertura.
    var total by mutableStateOf<Int?>(null)
    /**
     * Unlike total and muestra, titulos is not cleared by abrir.
     */
    val titulos = SnapshotStateMap<String, String>()
    var muestra by mutableStateOf<List<Obra>>(emptyList())

    fun abrir(copia: ColeccionConf, esNueva: Boolean) {
        // Edits go to the result of copia(), not to the argument passed in.
        col = copia.copia()
        nueva = esNueva
        pestana = "general"
        total = null; muestra = emptyList()
        v++
    }

    /**
     * Only col is reset. The other fields keep their values until the next abrir.
     */
    fun cerrar() { col = null }
}
