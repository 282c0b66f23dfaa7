/*
 * Binds a FuenteTv to a no-argument function that calls one of two AjustesTvKt handlers with it.
 */
package com.zaldetec.nativa.tv

class AjustesTvExternalSyntheticLambda53(@JvmField val `f$0`: FuenteTv, @JvmField val `$r8$classId`: Int) : Function0<Any?> {

   override fun invoke(): Any? {
        // Only selector 0 reaches the first handler; any other value reaches the second.
        return when (this.`$r8$classId`) {
            0 -> {
               AjustesTvKt.`$r8$lambda$Uqe4uB7JShEYxqodWz4BtfmkjWk`(this.`f$0`)
            }

            else -> {
               AjustesTvKt.`$r8$lambda$2A0Vjx0uVXFhKxK0lSNYO6CVFg0`(this.`f$0`)
            }
        }
    }
}
