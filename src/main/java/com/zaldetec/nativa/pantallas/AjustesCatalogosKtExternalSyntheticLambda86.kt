/*
 * Captures an App, a ConfCatalogos, a Float and two Ints and, each time it is invoked with a
 * Composer and an Int, forwards all seven values to one of four recomponerAjustes functions. The
 * captured changed and defaults are fixed at construction, while the Composer and the Int are
 * supplied per call.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.ui.App

// Recomposition lambda; classId selects which body in AjustesCatalogos.kt runs.
class AjustesCatalogosKtExternalSyntheticLambda86(
    val app: App,
    val catalogos: ConfCatalogos,
    val valor: Float,
    val changed: Int,
    val defaults: Int,
    val classId: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * The casts inside each branch throw on a null or mistyped argument.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // classId 0 to 2 map directly, and any other value, such as 3 or -1, runs
        // recomponerAjustes3.
        return when (classId) {
            0 -> {
                val composer = p1 as Composer
                val intValue = p2 as Int
                recomponerAjustes0(app, catalogos, valor, changed, defaults, composer, intValue)
            }
            1 -> {
                val composer = p1 as Composer
                val intValue = p2 as Int
                recomponerAjustes1(app, catalogos, valor, changed, defaults, composer, intValue)
            }
            2 -> {
                val composer = p1 as Composer
                val intValue = p2 as Int
                recomponerAjustes2(app, catalogos, valor, changed, defaults, composer, intValue)
            }
            else -> {
                val composer = p1 as Composer
                val intValue = p2 as Int
                recomponerAjustes3(app, catalogos, valor, changed, defaults, composer, intValue)
            }
        }
    }
}
