/*
 * Captures an App, four MutableState holders, a Cuenta, a Boolean and a Function0, and on a
 * no-argument invoke passes them to one of two AjustesKt functions. The id is the last constructor
 * argument and picks the target. The captures reach either target in constructor order.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.ui.App
import kotlin.jvm.functions.Function0

class `AjustesKt$$ExternalSyntheticLambda205` : Function0<Any?> {
    // Selects which lambda body invoke() runs.
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: App
    @JvmField val `f$1`: MutableState<*>
    @JvmField val `f$2`: MutableState<*>
    @JvmField val `f$3`: MutableState<*>
    @JvmField val `f$4`: MutableState<*>
    @JvmField val `f$5`: Cuenta
    @JvmField val `f$6`: Boolean
    @JvmField val `f$7`: Function0<*>

    /**
     * The id comes last here, unlike the other constructors in this package that take it first.
     * The Boolean is copied by value, so later changes by the caller do not reach the stored flag.
     */
    constructor(
        app: App, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>,
        state3: MutableState<*>, cuenta: Cuenta, flag: Boolean, function: Function0<*>, classId: Int
    ) {
        `$r8$classId` = classId
        `f$0` = app
        `f$1` = state
        `f$2` = state1
        `f$3` = state2
        `f$4` = state3
        `f$5` = cuenta
        `f$6` = flag
        `f$7` = function
    }

    override fun invoke(): Any? {
        val classId = `$r8$classId`
        val flag = `f$6`
        val function = `f$7`
        val app = `f$0`
        val state = `f$1`
        val state1 = `f$2`
        val state2 = `f$3`
        val state3 = `f$4`
        val cuenta = `f$5`
        // Both branches pass app, the four states, cuenta, flag and function in the same order. Id
        // 0 picks the `tlWAy...` target and every other id the `iWq4Q...` one.
        return when (classId) {
            0 -> AjustesKt.`$r8$lambda$tlWAyuMmjHEjDS6jGQN9vkKdyWg`(app, state, state1, state2, state3, cuenta, flag,
                function)
            else -> AjustesKt.`$r8$lambda$iWq4QHCjDGPIBq1ygpmmyH3PEtE`(app, state, state1, state2, state3, cuenta, flag,
                function)
        }
    }
}
