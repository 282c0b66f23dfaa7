/*
 * Captures three MutableState values, an App and a Function0 for a composable of (composer,
 * changed). It forwards them to an AjustesKt body for id 0 or a PerfilesKt body otherwise. Both
 * bodies take the slots in the same order, f$0 to f$4.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.ui.App

// Forwards to the lambda body selected by $r8$classId.
class `AjustesKt$$ExternalSyntheticLambda360` : Function2<Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: MutableState<*>?
    @JvmField val `f$1`: MutableState<*>?
    @JvmField val `f$2`: App?
    @JvmField val `f$3`: Function0<*>?
    @JvmField val `f$4`: MutableState<*>?

    constructor(firstState: MutableState<*>?, secondState: MutableState<*>?, app: App?, action: Function0<*>?, thirdState: MutableState<*>?) {
        // Id 0 stores its parameters in slot order.
        this.`$r8$classId` = 0
        this.`f$0` = firstState
        this.`f$1` = secondState
        this.`f$2` = app
        this.`f$3` = action
        this.`f$4` = thirdState
    }

    override fun invoke(composer: Any?, changed: Any?): Any? {
        return when (this.`$r8$classId`) {
            0 -> AjustesKt.`$r8$lambda$hk1Q3mjmJsQzruhO_8Gos00dwws`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, composer as Composer?, changed as Int)
            else -> PerfilesKt.`$r8$lambda$hkhDGWTWnRcO9N6ImqMrkKq4UWA`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, composer as Composer?, changed as Int)
        }
    }

    /**
     * Sets id 1 and writes the App, its second parameter, to f$2 and the MutableState that follows
     * the action to f$1. This way f$2 holds the App under both ids when invoke reads the slots.
     */
    constructor(firstState: MutableState<*>?, app: App?, action: Function0<*>?, secondState: MutableState<*>?, thirdState: MutableState<*>?) {
        this.`$r8$classId` = 1
        this.`f$0` = firstState
        this.`f$2` = app
        this.`f$3` = action
        this.`f$1` = secondState
        this.`f$4` = thirdState
    }
}
