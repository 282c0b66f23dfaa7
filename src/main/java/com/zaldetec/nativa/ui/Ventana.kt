package com.zaldetec.nativa.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.layout.LayoutCoordinates

/** Estado de desplazamiento de una lista y dónde está colocada. */
class Ventana(var estado: ScrollState, val vertical: Boolean) {
    val colocado: MutableIntState = mutableIntStateOf(0)
    /**
     * Null while the node is detached; set again on the next placement.
     */
    var dentro: LayoutCoordinates? = null
    // margen en px, se fija al enganchar el nodo
    var margen = 0
    // contador que sube en cada avisar(); al cambiar de valor fuerza el repintado
    private var veces = 0

    fun avisar() {
        // Pre-increment gives a new value on every call, so the snapshot state always changes and
        // whatever reads colocado is invalidated.
        colocado.intValue = ++veces
    }
}
