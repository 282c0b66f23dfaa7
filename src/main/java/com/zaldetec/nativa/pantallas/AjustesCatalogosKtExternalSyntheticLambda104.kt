/*
 * Captures a Boolean and a Catalogo and, when invoked with no arguments, passes both to one of two
 * AjustesCatalogosKt methods. Id 0 selects the first method, and every other id selects the
 * second.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Catalogo

class `AjustesCatalogosKt$$ExternalSyntheticLambda104`(
    flag: Boolean,
    catalogo: Catalogo?,
    classId: Int,
) : Function0<Any?> {
    @JvmField
    val `$r8$classId`: Int = classId
    @JvmField
    val `f$0`: Boolean = flag
    @JvmField
    val `f$1`: Catalogo? = catalogo

    // Runs the lambda body selected by the id given at construction.
    override fun invoke(): Any? {
        // Any id other than 0, including a negative one, takes the else branch.
        return when (`$r8$classId`) {
            0 -> AjustesCatalogosKt.`$r8$lambda$6nFInN2YwQp0u8RqcWnBW6oeR2k`(`f$0`, `f$1`)
            else -> AjustesCatalogosKt.`$r8$lambda$WZeb_684n5bCdX4EhSiDsORyB_A`(`f$0`, `f$1`)
        }
    }
}
