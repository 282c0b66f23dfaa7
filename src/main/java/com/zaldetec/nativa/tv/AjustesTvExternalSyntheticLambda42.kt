/*
 * Packs an App, a float, four mutable states and a BooleanArray. Given a Composer and an Int, it
 * forwards them in index order to a single AjustesTvKt handler.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.App

/**
 * Declaration order differs from index order, with the App and the BooleanArray last, so
 * positional construction must follow this list.
 */
class AjustesTvExternalSyntheticLambda42(
   @JvmField val `f$1`: Float, @JvmField val `f$2`: MutableState<*>, @JvmField val `f$4`: MutableState<*>,
   @JvmField val `f$5`: MutableState<*>, @JvmField val `f$6`: MutableState<*>,
   @JvmField val `f$0`: App, @JvmField val `f$3`: BooleanArray
) : Function2<Any?, Any?, Any?> {
   override fun invoke(p1: Any?, p2: Any?): Any? {
        return AjustesTvKt.`$r8$lambda$m5J4QD0F_cNHvCut9MQ4J0Sj7r8`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, p1 as Composer, p2 as Int)
    }
}
