/*
 * Routes one two-argument function object to five composable contents, each of which receives the
 * float valor plus the composer and change flags. The generic fields principal and secundario
 * carry whatever the chosen constructor captured, and invoke casts them back according to classId.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Medidas
import kotlin.Triple
import org.json.JSONObject

class PersonaLambda18 : Function2<Any?, Any?, Any?> {
    private val classId: Int
    private val valor: Float
    private val principal: Any?
    private val secundario: Any?

    constructor(medidas: Medidas, valor: Float, datos: JSONObject) {
        classId = 0
        this.valor = valor
        principal = medidas
        secundario = datos
    }

    constructor(triple: Triple<*, *, *>, estado: MutableState<*>, valor: Float) {
        classId = 1
        this.valor = valor
        principal = triple
        secundario = estado
    }

    /**
     * Unlike the other constructors, this one takes classId from the caller. It is the only way to
     * reach branch 2 (App and state) and the else branch (ColeccionConf and App), so principal and
     * secundario must match the types that branch casts to.
     */
    constructor(valor: Float, classId: Int, principal: Any?, secundario: Any?) {
        this.classId = classId
        this.valor = valor
        this.principal = principal
        this.secundario = secundario
    }

    /**
     * textoVacio goes into principal and datos into secundario, the reverse of their parameter
     * order. Branch 3 reads them back the same way, passing datos before the text.
     */
    constructor(valor: Float, datos: JSONObject, textoVacio: String) {
        classId = 3
        this.valor = valor
        principal = textoVacio
        secundario = datos
    }

    override fun invoke(composer: Any?, cambios: Any?): Any? {
        when (classId) {
            0 -> return contenidoMedidasPersona(
                this.principal as Medidas?, this.valor, this.secundario as JSONObject?, composer as Composer?,
                cambios as Int
            )

            1 -> return contenidoTripleAjustes(
                this.principal as Triple<*, *, *>?, this.secundario as MutableState<*>?, this.valor, composer as Composer?,
                cambios as Int
            )

            2 -> return contenidoAppTelegram(
                this.valor, this.principal as App?, this.secundario as MutableState<*>?, composer as Composer?, cambios as Int
            )

            3 -> return contenidoResultadoBiblioteca(
                this.valor, this.secundario as JSONObject?, this.principal as String?, composer as Composer?, cambios as Int
            )

            else -> return contenidoEditorColeccion(
                this.valor, this.principal as ColeccionConf?, this.secundario as App?, composer as Composer?, cambios as Int
            )
        }
    }
}
