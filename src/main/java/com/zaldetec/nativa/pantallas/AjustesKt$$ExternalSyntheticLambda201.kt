/*
 * Captures an App, four MutableState holders and a Function0, and calls one of two AjustesKt
 * functions with them when invoked without arguments. The id given at construction decides which
 * function runs. Both targets receive the captures in the same order.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.App
import kotlin.jvm.functions.Function0

class `AjustesKt$$ExternalSyntheticLambda201` : Function0<Any?> {
    // Selects which lambda body invoke() runs.
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: App
    @JvmField val `f$1`: MutableState<*>
    @JvmField val `f$2`: MutableState<*>
    @JvmField val `f$3`: MutableState<*>
    @JvmField val `f$4`: MutableState<*>
    @JvmField val `f$5`: Function0<*>

    constructor(
        classId: Int, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>,
        state3: MutableState<*>, app: App, function: Function0<*>
    ) {
        `$r8$classId` = classId
        `f$0` = app
        `f$1` = state
        `f$2` = state1
        `f$3` = state2
        `f$4` = state3
        `f$5` = function
    }

    /**
     * The locals only reorder reads. The call order is app, f$1, f$2, f$3, then f$4 (held in
     * `state`), then the function, which matches the constructor's state order.
     */
    override fun invoke(): Any? {
        val classId = `$r8$classId`
        val state = `f$4`
        val function = `f$5`
        val app = `f$0`
        val state1 = `f$1`
        val state2 = `f$2`
        val state3 = `f$3`
        return when (classId) {
            // Only id 0 selects the first target; any other value, such as 1 or 7, runs the
            // second.
            0 -> AjustesKt.`$r8$lambda$ZC0aZqAPNKKBu73XqgipWRgoQAc`(app, state1, state2, state3, state, function)
            else -> AjustesKt.`$r8$lambda$jXL6hqzJgZCWmJ2CherbXqq4h0g`(app, state1, state2, state3, state, function)
        }
    }
}
