/*
 * Captures a Filtros, a String and a one-argument function and hands all three, in that order, to
 * one of two AjustesCatalogosKt methods when invoked with no arguments.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Filtros

class `AjustesCatalogosKt$$ExternalSyntheticLambda132`(
    filtros: Filtros?,
    classId: Int,
    text: String?,
    function1: Function1<*, *>?,
) : Function0<Any?> {
    @JvmField
    val `$r8$classId`: Int = classId
    @JvmField
    val `f$0`: Filtros? = filtros
    @JvmField
    val `f$1`: String? = text
    @JvmField
    val `f$2`: Function1<*, *>? = function1

    // Runs the lambda body selected by the id given at construction.
    override fun invoke(): Any? {
        // Id 0 picks the first method, and any other id picks the second.
        return when (`$r8$classId`) {
            0 -> AjustesCatalogosKt.`$r8$lambda$6KG9zp6A78cxYJmszj4Utbn4OUw`(`f$0`, `f$1`, `f$2`)
            else -> AjustesCatalogosKt.`$r8$lambda$x67VNa2RVmB4ptgrRzWPDM27wNI`(`f$0`, `f$1`, `f$2`)
        }
    }
}
