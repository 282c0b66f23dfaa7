/*
 * Builds a no-argument callback that holds a DirectoAbierto and a Reproductor and, on invoke,
 * passes both to one of two ReproductorTvKt functions: selector 0 picks the first, and any other
 * value picks the second.
 */
package com.zaldetec.nativa.tv

import com.zaldetec.nativa.reproductor.Reproductor

class `ReproductorTvKt$$ExternalSyntheticLambda15`(abierto: DirectoAbierto, reproductor: Reproductor, i: Int) : Function0<Any?> {
    // Selects which lambda body this instance runs.
    @JvmField val `$r8$classId`: Int = i
    @JvmField val `f$0`: DirectoAbierto = abierto
    @JvmField val `f$1`: Reproductor = reproductor

    override fun invoke(): Any? {
        return when (`$r8$classId`) {
            0 -> ReproductorTvKt.`$r8$lambda$1VlDu_JPcXorBUm7cpg3JRAmDtQ`(`f$0`, `f$1`)
            else -> ReproductorTvKt.`$r8$lambda$HIBKKWsa7yvDmLULoMzIpCXA0Vs`(`f$0`, `f$1`)
        }
    }
}
