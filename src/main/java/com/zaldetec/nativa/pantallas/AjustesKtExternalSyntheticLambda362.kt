/*
 * Captures a flag, an App, a MutableState and a MutableIntState and forwards them with the
 * composer and change mask to one of two AjustesKt bodies. Both bodies receive the same arguments
 * in the same order, so only classId tells them apart.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.ui.App

// Forwards to the lambda body selected by $r8$classId.
class `AjustesKt$$ExternalSyntheticLambda362` : Function2<Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: Boolean
    @JvmField val `f$1`: App?
    @JvmField val `f$2`: MutableState<*>?
    @JvmField val `f$3`: MutableIntState?

    constructor(flag: Boolean, app: App?, state: MutableState<*>?, intState: MutableIntState?, classId: Int) {
        // 0 selects the first body, and every other value selects the second.
        this.`$r8$classId` = classId
        this.`f$0` = flag
        this.`f$1` = app
        this.`f$2` = state
        this.`f$3` = intState
    }

    override fun invoke(composer: Any?, changed: Any?): Any? {
        return when (this.`$r8$classId`) {
            0 -> AjustesKt.`$r8$lambda$LYACEbcr3LKxsGKo9UYOYE5oLEs`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, composer as Composer?, changed as Int)
            else -> AjustesKt.`$r8$lambda$3g1YGYYRcEVFaD1Ygw9GYEl9aHQ`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, composer as Composer?, changed as Int)
        }
    }
}
