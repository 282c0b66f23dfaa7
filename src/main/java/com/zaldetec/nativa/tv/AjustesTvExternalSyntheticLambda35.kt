/*
 * Captures an App and six mutable states behind a no-argument function. Its selector picks one of
 * four handlers, two in AjustesTvKt and two in AjustesKt, and each receives the same seven values.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.pantallas.AjustesKt
import com.zaldetec.nativa.ui.App

/**
 * There is no shortcut constructor, so callers must always pass the selector as the last argument.
 */
class AjustesTvExternalSyntheticLambda35(
   @JvmField val `f$0`: App, @JvmField val `f$1`: MutableState<*>, @JvmField val `f$2`: MutableState<*>,
   @JvmField val `f$3`: MutableState<*>, @JvmField val `f$4`: MutableState<*>, @JvmField val `f$5`: MutableState<*>,
   @JvmField val `f$6`: MutableState<*>, @JvmField val `$r8$classId`: Int
) : Function0<Any?> {
   override fun invoke(): Any? {
        // Every branch passes f$1 and f$2 before the App, then f$3 to f$6. Any selector other than
        // 0, 1 or 2 goes to the last AjustesTvKt handler.
        return when (this.`$r8$classId`) {
            0 -> AjustesTvKt.`$r8$lambda$_n_ESghpfENzhvWBqyJb2VDpZsQ`(this.`f$1`, this.`f$2`, this.`f$0`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`)
            1 -> AjustesKt.`$r8$lambda$USPD_15WMwmt9GSCU4bdD3CXi3s`(this.`f$1`, this.`f$2`, this.`f$0`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`)
            2 -> AjustesKt.`$r8$lambda$tzTfv3oVm3sdUTdGXMmqA_l1b3A`(this.`f$1`, this.`f$2`, this.`f$0`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`)
            else -> AjustesTvKt.`$r8$lambda$VPpDV2sBNCTqvURyy0DIKCdhNM0`(this.`f$1`, this.`f$2`, this.`f$0`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`)
        }
    }
}
