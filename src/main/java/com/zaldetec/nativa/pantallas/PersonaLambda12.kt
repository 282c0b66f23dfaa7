/*
 * Wraps two composable person contents in one function object that captures measurements, a float,
 * the person JSON, its id, a list and a state. The constructor used fixes classId, and invoke
 * forwards those captured values to the matching content function, together with the caller's
 * scope, composer and change flags.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.zaldetec.nativa.ui.Medidas
import org.json.JSONObject

class PersonaLambda12 : Function3<Any?, Any?, Any?, Any?> {
    private val classId: Int
    private val medidas: Medidas
    private val valor: Float
    private val datos: JSONObject
    private val id: String
    private val lista: List<*>
    private val estado: MutableState<*>

    constructor(
        medidas: Medidas, valor: Float, datos: JSONObject, id: String, lista: List<*>,
        estado: MutableState<*>
    ) {
        classId = 0
        this.medidas = medidas
        this.valor = valor
        this.datos = datos
        this.id = id
        this.lista = lista
        this.estado = estado
    }

    /**
     * Both constructors take the same types and differ only in whether datos or medidas comes
     * first. That order alone makes classId 1 here instead of 0, so swapping those two arguments
     * at a call site changes which content is rendered.
     */
    constructor(
        datos: JSONObject, medidas: Medidas, valor: Float, id: String, lista: List<*>,
        estado: MutableState<*>
    ) {
        classId = 1
        this.medidas = medidas
        this.valor = valor
        this.datos = datos
        this.id = id
        this.lista = lista
        this.estado = estado
    }

    /**
     * Branch 0 needs a ColumnScope as its first argument and every other classId needs a Modifier.
     * The third argument must be an Int, or the cast throws.
     */
    override fun invoke(alcance: Any?, composer: Any?, cambios: Any?): Any? {
        when (classId) {
            0 -> return contenidoColumnaPersona(
                this.medidas, this.valor, this.datos, this.id, this.lista, this.estado,
                alcance as ColumnScope, composer as Composer?, cambios as Int
            )

            else -> return contenidoModificadorPersona(
                this.datos, this.medidas, this.valor, this.id, this.lista, this.estado,
                alcance as Modifier, composer as Composer?, cambios as Int
            )
        }
    }
}
