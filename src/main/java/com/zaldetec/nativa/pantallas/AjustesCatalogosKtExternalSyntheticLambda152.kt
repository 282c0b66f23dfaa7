/*
 * Captures a Catalogo, two Strings and a one-argument function and passes all four, in constructor
 * order, to one of two AjustesCatalogosKt methods on a no-argument invoke. Id 0 selects the first
 * method, and every other id selects the second.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Catalogo

class `AjustesCatalogosKt$$ExternalSyntheticLambda152`(
    catalogo: Catalogo?,
    text: String?,
    function1: Function1<*, *>?,
    otherText: String?,
    classId: Int,
) : Function0<Any?> {
    @JvmField
    val `$r8$classId`: Int = classId
    @JvmField
    val `f$0`: Catalogo? = catalogo
    @JvmField
    val `f$1`: String? = text
    @JvmField
    val `f$2`: Function1<*, *>? = function1
    @JvmField
    val `f$3`: String? = otherText

    // Runs the lambda body selected by the id given at construction.
    override fun invoke(): Any? {
        // f$1 and f$3 are both Strings, so their order matters. text is always passed before
        // otherText.
        return when (`$r8$classId`) {
            0 -> AjustesCatalogosKt.`$r8$lambda$VA64hWpdMoel5X5xgIGNkfBo52I`(`f$0`, `f$1`, `f$2`, `f$3`)
            else -> AjustesCatalogosKt.`$r8$lambda$osYOwQgw0gJ0GDf5lXMYuRqCEJs`(`f$0`, `f$1`, `f$2`, `f$3`)
        }
    }
}
