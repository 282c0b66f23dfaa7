package com.zaldetec.nativa.ui

import androidx.compose.ui.unit.IntSize

// Reacción a un cambio de tamaño; [tipo] elige el cuerpo que ejecuta invoke().
class ArmazonCambioTamano : Function1<Any?, Any?> {
    val tipo: Int
    val alCambiar: Function2<*, *, *>

    constructor(tipo: Int, alCambiar: Function2<*, *, *>) {
        this.tipo = tipo
        this.alCambiar = alCambiar
    }

    /**
     * p1 must be an IntSize. Every tipo other than 0 and 1 reaches armazonTamanoPanel, along with
     * alCambiar.
     */
    override fun invoke(p1: Any?): Any? {
        return when (tipo) {
            0 -> armazonTamano(alCambiar, p1 as IntSize)
            1 -> armazonTamanoFila(alCambiar, p1 as IntSize)
            else -> armazonTamanoPanel(alCambiar, p1 as IntSize)
        }
    }
}
