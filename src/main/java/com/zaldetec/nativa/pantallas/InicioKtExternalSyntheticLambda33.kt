/*
 * Defers a call to one of two InicioKt functions until invoked, passing the captured Function1 and
 * Obra. Id 0 picks the first function and any other id picks the second; the target's result is
 * returned.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Obra

class `InicioKt$$ExternalSyntheticLambda33`(function1: Function1<*, *>, obra: Obra, i: Int) : Function0<Any?> {
    @JvmField
    val `$r8$classId`: Int = i

    @JvmField
    val `f$0`: Function1<*, *> = function1

    @JvmField
    val `f$1`: Obra = obra

    override fun invoke(): Any? {
        return when (`$r8$classId`) {
            0 -> InicioKt.`$r8$lambda$Iu7KZl7F1Cc5PKMxjfXSwW76VMo`(`f$0`, `f$1`)
            else -> InicioKt.`$r8$lambda$XJGkDrefAaHFsGWBCRi4C9s7Qek`(`f$0`, `f$1`)
        }
    }
}
