/*
 * Builds a no-argument callback that wraps a single one-argument function and, on invoke, passes
 * it to one of six ReproductorTvKt functions, chosen by the selector given at construction.
 */
package com.zaldetec.nativa.tv

class `ReproductorTvKt$$ExternalSyntheticLambda32`(function: Function1<*, *>, i: Int) : Function0<Any?> {
    // Selects which lambda body this instance runs.
    @JvmField val `$r8$classId`: Int = i
    @JvmField val `f$0`: Function1<*, *> = function

    override fun invoke(): Any? {
        return when (`$r8$classId`) {
            0 -> ReproductorTvKt.`$r8$lambda$fcAejW0DXE6gvDw8WzJN7_ect2k`(`f$0`)
            1 -> ReproductorTvKt.`$r8$lambda$Z4i5BZ7VGingaT5kSxIUyHyc41Q`(`f$0`)
            2 -> ReproductorTvKt.`$r8$lambda$q_g_zBasEkChiHMcJXlDXRg4zTI`(`f$0`)
            3 -> ReproductorTvKt.`$r8$lambda$GFEyujVtNiyh9XRa4mcNTeXnb_I`(`f$0`)
            // Selectors 0 to 4 each have their own branch; 5 and every value outside 0 to 4,
            // negatives included, go to the last function.
            4 -> ReproductorTvKt.`$r8$lambda$hnm1mnMoSy50syQx6mpmd0nw9X4`(`f$0`)
            else -> ReproductorTvKt.`$r8$lambda$_SSqYFi4lNUoTEuphXwknk4HBX0`(`f$0`)
        }
    }
}
