/*
 * Holds either a Catalogo and a ConfCatalogos or two extra MutableState objects in the same two
 * fields, and on invoke passes them, with the Composer and the Int, to contenidoCatalogo or
 * contenidoEstados. The constructor used fixes classId and so decides how those shared fields are
 * read back. The form starting with two Floats sets 1, and the form starting with a MutableState
 * sets 0. The casts in invoke depend on that pairing staying intact.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.ui.App

// Composable content lambda; classId selects which body in AjustesCatalogos.kt runs.
class AjustesCatalogosKtExternalSyntheticLambda40 : Function2<Any?, Any?, Any?> {
    val classId: Int
    val valor: Float
    val valor2: Float
    val app: App
    val estado: MutableState<*>

    // A Catalogo for classId 0, a MutableState otherwise
    val catalogoOEstado: Any

    // A ConfCatalogos for classId 0, a MutableState otherwise
    val catalogosOEstado: Any

    /**
     * Chosen when the first argument is a Float. estado2 and estado3 go into the shared fields
     * that classId 0 would read as Catalogo and ConfCatalogos.
     */
    constructor(
        valor: Float,
        valor2: Float,
        app: App,
        estado: MutableState<*>,
        estado2: MutableState<*>,
        estado3: MutableState<*>
    ) {
        classId = 1
        this.valor = valor
        this.valor2 = valor2
        this.app = app
        this.estado = estado
        catalogoOEstado = estado2
        catalogosOEstado = estado3
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // The casts in either branch throw if the shared fields do not hold the types this classId
        // expects.
        return when (classId) {
            0 -> {
                val catalogo = catalogoOEstado as Catalogo
                val catalogos = catalogosOEstado as ConfCatalogos
                val composer = p1 as Composer
                val intValue = p2 as Int
                contenidoCatalogo(estado, valor, valor2, catalogo, app, catalogos, composer, intValue)
            }
            else -> {
                val estado2 = catalogoOEstado as MutableState<*>
                val estado3 = catalogosOEstado as MutableState<*>
                val composer = p1 as Composer
                val intValue = p2 as Int
                contenidoEstados(valor, valor2, app, estado, estado2, estado3, composer, intValue)
            }
        }
    }

    constructor(
        estado: MutableState<*>,
        valor: Float,
        valor2: Float,
        catalogo: Catalogo,
        app: App,
        catalogos: ConfCatalogos
    ) {
        classId = 0
        this.estado = estado
        this.valor = valor
        this.valor2 = valor2
        catalogoOEstado = catalogo
        this.app = app
        catalogosOEstado = catalogos
    }
}
