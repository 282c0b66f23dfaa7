/*
 * Builds a no-argument callback that keeps one Reproductor and, on invoke, passes it to one of
 * five ReproductorTvKt functions, picked by the selector given at construction. Selectors 0 to 3
 * each have their own branch, while 4 and every other value share the last one.
 */
package com.zaldetec.nativa.tv

import com.zaldetec.nativa.reproductor.Reproductor

class `ReproductorTvKt$$ExternalSyntheticLambda8`(reproductor: Reproductor, i: Int) : Function0<Any?> {
    // Selects which lambda body this instance runs.
    @JvmField val `$r8$classId`: Int = i
    @JvmField val `f$0`: Reproductor = reproductor

    override fun invoke(): Any? {
        return when (`$r8$classId`) {
            0 -> ReproductorTvKt.`$r8$lambda$fulWVnA5ng602pgvmRyUQkxh91Q`(`f$0`)
            1 -> ReproductorTvKt.`$r8$lambda$MitOjamyiIB9LHDUXFm0NVEJEtk`(`f$0`)
            2 -> ReproductorTvKt.`$r8$lambda$Pn5te887cLNH2DYJqh5D9JSDzo8`(`f$0`)
            3 -> ReproductorTvKt.`$r8$lambda$eQzgkpV9_qPCKJ5O38OriS8R9wM`(`f$0`)
            else -> ReproductorTvKt.`$r8$lambda$GTajsktlMcW522b5uR_8kZqVVOg`(`f$0`)
        }
    }
}
