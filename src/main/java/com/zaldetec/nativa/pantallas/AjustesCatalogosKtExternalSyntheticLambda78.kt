/*
 * Captures a ConfCatalogos and an App and, when invoked with a Composer and an Int, forwards them
 * to one of eight contenidoAjustes functions picked by classId. The two constructors take the same
 * values in different orders, and both store classId as given, so either can build any of the
 * eight variants.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.ui.App

// Composable content lambda; classId selects which body in AjustesCatalogos.kt runs.
class AjustesCatalogosKtExternalSyntheticLambda78 : Function2<Any?, Any?, Any?> {
    val classId: Int
    val catalogos: ConfCatalogos
    val app: App

    constructor(catalogos: ConfCatalogos, app: App, classId: Int) {
        this.classId = classId
        this.catalogos = catalogos
        this.app = app
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val i = classId
        // The casts run once, before branching, so a mistyped argument throws whatever classId is.
        val composer = p1 as Composer
        val intValue = p2 as Int
        // 0 to 6 map to contenidoAjustes0 to contenidoAjustes6. Any other value, for example 10,
        // runs contenidoAjustes7.
        return when (i) {
            0 -> contenidoAjustes0(catalogos, app, composer, intValue)
            1 -> contenidoAjustes1(catalogos, app, composer, intValue)
            2 -> contenidoAjustes2(catalogos, app, composer, intValue)
            3 -> contenidoAjustes3(catalogos, app, composer, intValue)
            4 -> contenidoAjustes4(catalogos, app, composer, intValue)
            5 -> contenidoAjustes5(catalogos, app, composer, intValue)
            6 -> contenidoAjustes6(catalogos, app, composer, intValue)
            else -> contenidoAjustes7(catalogos, app, composer, intValue)
        }
    }

    constructor(app: App, catalogos: ConfCatalogos, classId: Int) {
        this.classId = classId
        this.app = app
        this.catalogos = catalogos
    }
}
