/*
 * Holds a float, six mutable states and an App. When called with a Composer and an Int, it
 * forwards all eight values, in index order f$0 to f$7, to a single AjustesTvKt handler.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.App

/**
 * Constructor order differs from index order, because f$6 and f$7 come before f$5. Positional
 * arguments must follow this list, not the numbering.
 */
class AjustesTvExternalSyntheticLambda34(
   @JvmField val `f$0`: Float, @JvmField val `f$1`: MutableState<*>, @JvmField val `f$2`: MutableState<*>,
   @JvmField val `f$3`: MutableState<*>, @JvmField val `f$4`: MutableState<*>,
   @JvmField val `f$6`: MutableState<*>, @JvmField val `f$7`: MutableState<*>, @JvmField val `f$5`: App
) : Function2<Any?, Any?, Any?> {
   override fun invoke(p1: Any?, p2: Any?): Any? {
        return AjustesTvKt.`$r8$lambda$9Nr5hWdyyZxUklZIX3zl6n9ZEIw`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, p1 as Composer, p2 as Int)
    }
}
