package com.zaldetec.nativa.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Posición de una lista: su primer elemento visible, como estado de Compose.
 */
class VentanaLista(primero: Int = 0) {
    /**
     * Compose recomposes readers when `primero` is written, without boxing the Int.
     */
    var primero by mutableIntStateOf(primero)

    /** Coloca la ventana con [i] a la vista, tres filas por debajo del borde. */
    fun mirar(i: Int) {
        primero = maxOf(0, i - 3)
    }
}
