/*
 * Keeps an App, a no-argument function and four MutableState values. On invoke it casts its two
 * arguments to a Composer and an Int and calls one of two AjustesKt composable bodies. Tag 0
 * selects the first body, and any other value the second. Both bodies receive the captured values
 * in the same order: the App, the function, then the four states.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.ui.App

/** Composable content over the app, a callback and four states; `$r8$classId` selects which body runs. */
class `AjustesKt$$ExternalSyntheticLambda103`(
    i: Int,
    state: MutableState<*>,
    state1: MutableState<*>,
    state2: MutableState<*>,
    state3: MutableState<*>,
    app: App,
    function: Function0<*>,
) : Function2<Any?, Any?, Any?> {
    /**
     * The constructor takes the states before the App. They are stored so that f$2 to f$5 hold
     * state to state3 in parameter order, which keeps the call order fixed whatever order the
     * caller uses.
     */
    @JvmField val `$r8$classId`: Int = i
    @JvmField val `f$0`: App = app
    @JvmField val `f$1`: Function0<*> = function
    @JvmField val `f$2`: MutableState<*> = state
    @JvmField val `f$3`: MutableState<*> = state1
    @JvmField val `f$4`: MutableState<*> = state2
    @JvmField val `f$5`: MutableState<*> = state3

    override fun invoke(o: Any?, o1: Any?): Any? {
        when (`$r8$classId`) {
            0 -> {
                // Both branches cast identically, so a caller must pass a Composer then an Int
                // regardless of tag.
                val composer = o as Composer
                val intValue = o1 as Int
                return AjustesKt.`$r8$lambda$H_lTCW8XhQ0Uo6Psu5LbigVpL8U`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, composer,
                        intValue)
            }
            else -> {
                val composer = o as Composer
                val intValue = o1 as Int
                return AjustesKt.`$r8$lambda$4QXS4VR2Q_2PQr33YWQmV381vco`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, composer,
                        intValue)
            }
        }
    }
}
