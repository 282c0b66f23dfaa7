/*
 * Captures a Catalogo, a ConfCatalogos, an App and a MutableState and, when invoked without
 * arguments, passes them to accionCatalogoEstado0 or accionCatalogoEstado1. The two constructors
 * take the same four values and differ only in where the App sits. The one with ConfCatalogos
 * second sets classId 1, and the one with App second sets classId 0.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.ui.App

// Callback lambda; classId selects which body in AjustesCatalogos.kt runs.
class AjustesCatalogosKtExternalSyntheticLambda83 : Function0<Any?> {
    val classId: Int
    val catalogo: Catalogo
    val catalogos: ConfCatalogos
    val app: App
    val estado: MutableState<*>

    constructor(catalogo: Catalogo, catalogos: ConfCatalogos, app: App, estado: MutableState<*>) {
        classId = 1
        this.catalogo = catalogo
        this.catalogos = catalogos
        this.app = app
        this.estado = estado
    }

    override fun invoke(): Any? {
        return when (classId) {
            0 -> accionCatalogoEstado0(catalogo, catalogos, app, estado)
            else -> accionCatalogoEstado1(catalogo, catalogos, app, estado)
        }
    }

    constructor(catalogo: Catalogo, app: App, catalogos: ConfCatalogos, estado: MutableState<*>) {
        classId = 0
        this.catalogo = catalogo
        this.app = app
        this.catalogos = catalogos
        this.estado = estado
    }
}
