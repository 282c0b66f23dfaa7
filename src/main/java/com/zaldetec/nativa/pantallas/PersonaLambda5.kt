/*
 * Single-argument callback that shares a state and an index. classId 0 treats the incoming value
 * as a Boolean toggle, and any other classId treats it as a nullable String for the collection
 * text. A value of the wrong type makes the cast throw.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class PersonaLambda5 : Function1<Any?, Any?> {
    private val estado: MutableState<*>
    private val indice: MutableIntState
    private val classId: Int

    constructor(estado: MutableState<*>, indice: MutableIntState, classId: Int) {
        this.classId = classId
        this.estado = estado
        this.indice = indice
    }

    override fun invoke(valor: Any?): Any? {
        when (classId) {
            0 -> return alCambiarActivo(
                this.estado, this.indice, valor as Boolean
            )

            else -> return alCambiarTextoColeccion(
                this.estado, this.indice, valor as String?
            )
        }
    }
}
