/*
 * Captures a Catalogo and a one-argument function and forwards a FlowRowScope, a Composer and an
 * Int to one of two AjustesCatalogosKt methods. Id 0 selects the first method, and any other id
 * selects the second.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import com.zaldetec.nativa.catalogo.Catalogo

class `AjustesCatalogosKt$$ExternalSyntheticLambda20`(
    catalogo: Catalogo?,
    function1: Function1<*, *>?,
    classId: Int,
) : Function3<Any?, Any?, Any?, Any?> {
    @JvmField
    val `$r8$classId`: Int = classId
    @JvmField
    val `f$0`: Catalogo? = catalogo
    @JvmField
    val `f$1`: Function1<*, *>? = function1

    // Runs the lambda body selected by the id given at construction.
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val id = `$r8$classId`
        // The casts run before the id is checked, so mismatched arguments fail whichever branch
        // would be taken.
        val scope = p1 as FlowRowScope?
        val composer = p2 as Composer?
        val intValue = p3 as Int
        return when (id) {
            0 -> AjustesCatalogosKt.`$r8$lambda$QSecL12GrrEus5aiNmoPeh3kELE`(`f$0`, `f$1`, scope, composer, intValue)
            else -> AjustesCatalogosKt.`$r8$lambda$qILr3qZxDkbeCF31QaNROreMLiw`(`f$0`, `f$1`, scope, composer, intValue)
        }
    }
}
