/*
 * Packs an App, a ConfCatalogos, a Catalogo, a Float and two Ints into one object that takes a
 * Composer and an Int and forwards all of them to one of eight recomponerCatalogo functions. The
 * captured values are fixed when the object is built. Only the Composer and the Int change from
 * call to call, so the same instance can be invoked again and again with the same captured
 * arguments.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.ui.App

// Recomposition lambda; classId selects which body in AjustesCatalogos.kt runs.
class AjustesCatalogosKtExternalSyntheticLambda32(
    val app: App,
    val catalogos: ConfCatalogos,
    val catalogo: Catalogo,
    val valor: Float,
    val changed: Int,
    val defaults: Int,
    val classId: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Each branch casts both arguments before its call, so a null or wrongly typed p1 or p2 makes
     * the cast throw and no recomponerCatalogo function runs.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // classId 0 to 6 map one to one onto recomponerCatalogo0 to recomponerCatalogo6. Every
        // other value, including 7 and negatives, falls into the last branch, so classId 12 runs
        // recomponerCatalogo7.
        return when (classId) {
            0 -> {
                val composer = p1 as Composer
                val intValue = p2 as Int
                recomponerCatalogo0(app, catalogos, catalogo, valor, changed, defaults, composer, intValue)
            }
            1 -> {
                val composer = p1 as Composer
                val intValue = p2 as Int
                recomponerCatalogo1(app, catalogos, catalogo, valor, changed, defaults, composer, intValue)
            }
            2 -> {
                val composer = p1 as Composer
                val intValue = p2 as Int
                recomponerCatalogo2(app, catalogos, catalogo, valor, changed, defaults, composer, intValue)
            }
            3 -> {
                val composer = p1 as Composer
                val intValue = p2 as Int
                recomponerCatalogo3(app, catalogos, catalogo, valor, changed, defaults, composer, intValue)
            }
            4 -> {
                val composer = p1 as Composer
                val intValue = p2 as Int
                recomponerCatalogo4(app, catalogos, catalogo, valor, changed, defaults, composer, intValue)
            }
            5 -> {
                val composer = p1 as Composer
                val intValue = p2 as Int
                recomponerCatalogo5(app, catalogos, catalogo, valor, changed, defaults, composer, intValue)
            }
            6 -> {
                val composer = p1 as Composer
                val intValue = p2 as Int
                recomponerCatalogo6(app, catalogos, catalogo, valor, changed, defaults, composer, intValue)
            }
            else -> {
                val composer = p1 as Composer
                val intValue = p2 as Int
                recomponerCatalogo7(app, catalogos, catalogo, valor, changed, defaults, composer, intValue)
            }
        }
    }
}
