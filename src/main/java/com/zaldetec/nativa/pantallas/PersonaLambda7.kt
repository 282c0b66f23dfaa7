/*
 * Carries the many captured values of two column contents, the person sheet and a share piece, in
 * one three-argument function object. Both constructors fill the same fields but give them
 * different meanings, and they set classId. invoke casts the generic fields back and forwards
 * them, with the ColumnScope, composer and change flags, to the content function for that classId.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.catalogo.Compartir
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Medidas
import org.json.JSONObject

class PersonaLambda7 : Function3<Any?, Any?, Any?, Any?> {
    private val classId: Int
    private val medidas: Medidas?
    private val primerValor: Float
    private val segundoValor: Float
    /**
     * Holds the person JSON for classId 0 and the share piece for 1. In the same way, clave holds
     * the id string or the catalog config, and auxiliar holds the list or the action.
     */
    private val fuente: Any?
    private val clave: Any?
    private val auxiliar: Any?
    private val estado: MutableState<*>
    /**
     * Holds a second list for classId 0 but a MutableState for 1, so invoke casts it to List or to
     * MutableState depending on the branch.
     */
    private val adicional: Any?
    private val estadoIndice: MutableState<*>
    private val estadoSecundario: MutableState<*>
    private val estadoTerciario: MutableState<*>
    private val app: App?

    constructor(
        medidas: Medidas, primerValor: Float, segundoValor: Float, datos: JSONObject, id: String,
        lista: List<*>, estado: MutableState<*>, otraLista: List<*>, indice: MutableIntState,
        estadoSecundario: MutableState<*>, estadoTerciario: MutableState<*>, app: App?
    ) {
        classId = 0
        this.medidas = medidas
        this.primerValor = primerValor
        this.segundoValor = segundoValor
        fuente = datos
        clave = id
        auxiliar = lista
        this.estado = estado
        adicional = otraLista
        // The MutableIntState index is stored in a field typed MutableState. Branch 0 casts it
        // back to MutableIntState, while branch 1 passes the field on as a plain state.
        estadoIndice = indice
        this.estadoSecundario = estadoSecundario
        this.estadoTerciario = estadoTerciario
        this.app = app
    }

    /**
     * Here medidas and app may be null. invoke does not pass the arguments in this order: the
     * piece, measurements, app and first state go first, and the two floats go last, after all the
     * states.
     */
    constructor(
        primerValor: Float, segundoValor: Float, estado: MutableState<*>, estadoSecundario: MutableState<*>,
        estadoTerciario: MutableState<*>, estadoAdicional: MutableState<*>, estadoIndice: MutableState<*>,
        pieza: Compartir.Pieza, conf: ConfCatalogos, app: App?, medidas: Medidas?,
        accion: Function0<*>
    ) {
        classId = 1
        fuente = pieza
        this.medidas = medidas
        this.app = app
        this.estado = estado
        clave = conf
        auxiliar = accion
        this.estadoSecundario = estadoSecundario
        this.estadoTerciario = estadoTerciario
        adicional = estadoAdicional
        this.estadoIndice = estadoIndice
        this.primerValor = primerValor
        this.segundoValor = segundoValor
    }

    override fun invoke(alcance: Any?, composer: Any?, cambios: Any?): Any? {
        when (classId) {
            0 -> return contenidoFichaPersona(
                medidas, primerValor, segundoValor, fuente as JSONObject?, clave as String?,
                auxiliar as List<*>?, estado, adicional as List<*>?,
                estadoIndice as MutableIntState?, estadoSecundario, estadoTerciario,
                app, alcance as ColumnScope?, composer as Composer?, cambios as Int
            )

            else -> return contenidoPiezaCompartir(
                fuente as Compartir.Pieza?, medidas, app, estado, clave as ConfCatalogos?,
                auxiliar as Function0<*>?, estadoSecundario, estadoTerciario,
                adicional as MutableState<*>?, estadoIndice, primerValor, segundoValor,
                alcance as ColumnScope?, composer as Composer?, cambios as Int
            )
        }
    }
}
