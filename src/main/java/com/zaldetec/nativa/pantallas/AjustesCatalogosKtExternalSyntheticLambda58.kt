/*
 * Captures a ColeccionConf, a ConfCatalogos and an App and, when invoked with no arguments, passes
 * the same three in that order to one of five accionColeccion functions chosen by classId. Two
 * constructors differ only in parameter order and fix classId at 3 or 0, while the third takes
 * classId explicitly.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.ui.App

// Callback lambda; classId selects which body in AjustesCatalogos.kt runs.
class AjustesCatalogosKtExternalSyntheticLambda58 : Function0<Any?> {
    val classId: Int
    val app: App
    val catalogos: ConfCatalogos
    val coleccion: ColeccionConf

    constructor(coleccion: ColeccionConf, catalogos: ConfCatalogos, app: App) {
        classId = 3
        this.coleccion = coleccion
        this.catalogos = catalogos
        this.app = app
    }

    override fun invoke(): Any? {
        return when (classId) {
            0 -> accionColeccion0(coleccion, catalogos, app)
            1 -> accionColeccion1(coleccion, catalogos, app)
            2 -> accionColeccion2(coleccion, catalogos, app)
            3 -> accionColeccion3(coleccion, catalogos, app)
            else -> accionColeccion4(coleccion, catalogos, app)
        }
    }

    /**
     * Any classId outside 0 to 3, such as 4 or -1, runs accionColeccion4.
     */
    constructor(classId: Int, coleccion: ColeccionConf, catalogos: ConfCatalogos, app: App) {
        this.classId = classId
        this.app = app
        this.catalogos = catalogos
        this.coleccion = coleccion
    }

    constructor(coleccion: ColeccionConf, app: App, catalogos: ConfCatalogos) {
        classId = 0
        this.coleccion = coleccion
        this.app = app
        this.catalogos = catalogos
    }
}
