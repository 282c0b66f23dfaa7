/*
 * Captures an App and three mutable states as a no-argument function that calls one of two
 * AjustesTvKt handlers with the same four values.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.App

class AjustesTvExternalSyntheticLambda48(
   @JvmField val `f$0`: App, @JvmField val `f$1`: MutableState<*>, @JvmField val `f$2`: MutableState<*>,
   @JvmField val `f$3`: MutableState<*>, @JvmField val `$r8$classId`: Int
) : Function0<Any?> {
   override fun invoke(): Any? {
        // Selector 0 picks the first handler. Every other value, negative ones included, picks the
        // second.
        return when (this.`$r8$classId`) {
            0 -> AjustesTvKt.`$r8$lambda$IGzXDquOatJ51v1Mi76hTK_7CE4`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`)
            else -> AjustesTvKt.`$r8$lambda$7OlC0B3HGObwzfy66zZiGNfh7Kk`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`)
        }
    }
}
