/*
 * Captures a Filtros, a list and a one-argument function and, given an Int, forwards all four
 * values to one of two AjustesCatalogosKt methods. Id 0 selects the first method, and every other
 * id selects the second.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Filtros

class `AjustesCatalogosKt$$ExternalSyntheticLambda3`(
    filtros: Filtros?,
    list: List<*>?,
    function1: Function1<*, *>?,
    classId: Int,
) : Function1<Any?, Any?> {
    @JvmField
    val `$r8$classId`: Int = classId
    @JvmField
    val `f$0`: Filtros? = filtros
    @JvmField
    val `f$1`: List<*>? = list
    @JvmField
    val `f$2`: Function1<*, *>? = function1

    // Runs the lambda body selected by the id given at construction.
    override fun invoke(p1: Any?): Any? {
        val id = `$r8$classId`
        // The Int is cast before branching. A null argument fails here whatever the id.
        val intValue = p1 as Int
        return when (id) {
            0 -> AjustesCatalogosKt.`$r8$lambda$TqG9KKmXK7rfvg6zOk35SHF1Cy4`(`f$0`, `f$1`, `f$2`, intValue)
            else -> AjustesCatalogosKt.`$r8$lambda$TEfChQTG3EHj6vGl1rBwTyQMz_w`(`f$0`, `f$1`, `f$2`, intValue)
        }
    }
}
