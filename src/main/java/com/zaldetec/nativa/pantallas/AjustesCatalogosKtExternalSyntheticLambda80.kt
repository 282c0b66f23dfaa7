/*
 * Captures a ConfCatalogos and an App and takes one argument when invoked. For classId 0 and 1
 * that argument is cast to Boolean and passed to cambiarOpcion0 or cambiarOpcion1. For every other
 * classId it is cast to Compartir.Pieza and passed to compartirPieza.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Compartir
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.ui.App

// Callback lambda; classId selects which body in AjustesCatalogos.kt runs.
class AjustesCatalogosKtExternalSyntheticLambda80 : Function1<Any?, Any?> {
    val classId: Int
    val app: App
    val catalogos: ConfCatalogos

    /**
     * This two-argument constructor sets classId 2, so its invoke always expects a
     * Compartir.Pieza.
     */
    constructor(catalogos: ConfCatalogos, app: App) {
        classId = 2
        this.app = app
        this.catalogos = catalogos
    }

    override fun invoke(p1: Any?): Any? {
        return when (classId) {
            0 -> {
                val booleanValue = p1 as Boolean
                cambiarOpcion0(catalogos, app, booleanValue)
            }
            1 -> {
                val booleanValue = p1 as Boolean
                cambiarOpcion1(catalogos, app, booleanValue)
            }
            else -> {
                val pieza = p1 as Compartir.Pieza
                compartirPieza(app, catalogos, pieza)
            }
        }
    }

    constructor(catalogos: ConfCatalogos, app: App, classId: Int) {
        this.classId = classId
        this.catalogos = catalogos
        this.app = app
    }
}
