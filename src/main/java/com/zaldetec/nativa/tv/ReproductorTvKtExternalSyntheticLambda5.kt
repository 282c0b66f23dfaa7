/*
 * Builds a no-argument callback that holds two no-argument functions and, on invoke, passes both
 * in stored order to one of two ReproductorTvKt functions: selector 0 picks the first, and
 * anything else picks the second.
 */
package com.zaldetec.nativa.tv

class `ReproductorTvKt$$ExternalSyntheticLambda5`(function: Function0<*>, function1: Function0<*>, i: Int) : Function0<Any?> {
    // Selects which lambda body this instance runs.
    @JvmField val `$r8$classId`: Int = i
    @JvmField val `f$0`: Function0<*> = function
    @JvmField val `f$1`: Function0<*> = function1

    override fun invoke(): Any? {
        return when (`$r8$classId`) {
            0 -> ReproductorTvKt.`$r8$lambda$yLPYSNWfYHDClHnFBi3ddq176MQ`(`f$0`, `f$1`)
            else -> ReproductorTvKt.`$r8$lambda$bEg1Laepv3OoSoNgVW0V2VohiFM`(`f$0`, `f$1`)
        }
    }
}
