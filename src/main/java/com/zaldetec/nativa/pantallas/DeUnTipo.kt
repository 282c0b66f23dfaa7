/*
 * Holds a type key and label with Compose state for that type's works and a count.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.catalogo.Obra

internal class DeUnTipo(val tipo: String, val rotulo: String) {
    /**
     * Starts null, which is distinct from an empty list.
     */
    var obras by mutableStateOf<List<Obra>?>(null)
    var total by mutableIntStateOf(0)
}
