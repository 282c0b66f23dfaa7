/*
 * Holds up to eighteen captured values (two strings, an App, a Cuenta, a Function0 and thirteen
 * MutableState holders) and lets one object stand for any of four AjustesKt functions taking a
 * Composer and an Int. The constructor stores the captures, and `$r8$classId` picks the target
 * when invoke runs. Every branch forwards all eighteen fields in index order, f$0 to f$17,
 * followed by the Composer and the Int. Only the chosen function differs between branches.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.ui.App
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

class `AjustesKt$$ExternalSyntheticLambda185` : Function2<Any?, Any?, Any?> {
    // Selects which lambda body invoke() runs.
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: String
    @JvmField val `f$1`: App
    @JvmField val `f$2`: Cuenta
    @JvmField val `f$3`: Function0<*>
    @JvmField val `f$4`: MutableState<*>
    @JvmField val `f$5`: MutableState<*>
    @JvmField val `f$6`: MutableState<*>
    @JvmField val `f$7`: MutableState<*>
    @JvmField val `f$8`: MutableState<*>
    @JvmField val `f$9`: MutableState<*>
    @JvmField val `f$10`: MutableState<*>
    @JvmField val `f$11`: MutableState<*>
    @JvmField val `f$12`: MutableState<*>
    @JvmField val `f$13`: String
    @JvmField val `f$14`: MutableState<*>
    @JvmField val `f$15`: MutableState<*>
    @JvmField val `f$16`: MutableState<*>
    @JvmField val `f$17`: MutableState<*>

    /**
     * Always sets the id to 2, so an instance built here runs the third branch. The parameter
     * order does not match the field order: cuenta is the fourteenth argument but goes to f$2, and
     * function is the tenth but goes to f$3. Callers must pass the values in the positions shown.
     */
    constructor(
        text: String, app: App, state: MutableState<*>, state1: MutableState<*>,
        state2: MutableState<*>, state3: MutableState<*>, state4: MutableState<*>, state5: MutableState<*>,
        state6: MutableState<*>, function: Function0<*>, state7: MutableState<*>, state8: MutableState<*>,
        text1: String, cuenta: Cuenta, state9: MutableState<*>, state10: MutableState<*>,
        state11: MutableState<*>, state12: MutableState<*>
    ) {
        `$r8$classId` = 2
        `f$0` = text
        `f$1` = app
        `f$2` = cuenta
        `f$3` = function
        `f$4` = state
        `f$5` = state1
        `f$6` = state2
        `f$13` = text1
        `f$7` = state3
        `f$8` = state4
        `f$9` = state5
        `f$10` = state6
        `f$11` = state7
        `f$12` = state8
        `f$14` = state9
        `f$15` = state10
        `f$16` = state11
        `f$17` = state12
    }

    /**
     * p1 is cast to Composer before the branch is chosen, so a wrong type throws before any target
     * runs. p2 is cast to Int inside each branch.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val classId = `$r8$classId`
        val composer = p1 as Composer
        // For example, an id of 1 calls the `ilC_84...` function with the same eighteen fields the
        // other branches receive.
        return when (classId) {
            0 -> {
                val intValue = p2 as Int
                AjustesKt.`$r8$lambda$5e0ymGYDous_XHRD79p6MxlVjbw`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`,
                    `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, composer, intValue)
            }
            1 -> {
                val intValue = p2 as Int
                AjustesKt.`$r8$lambda$ilC_84PKnpnhvjoTaLyQ9PJgJCs`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`,
                    `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, composer, intValue)
            }
            2 -> {
                val intValue = p2 as Int
                AjustesKt.`$r8$lambda$10bjpSdOrU0wRNJYfTQJxzFriY4`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`,
                    `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, composer, intValue)
            }
            else -> {
                // Any id other than 0, 1 or 2 lands here, including negative values.
                val intValue = p2 as Int
                AjustesKt.`$r8$lambda$H_k5K1rPezsISMMgtFH_2sl4ldk`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`,
                    `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, composer, intValue)
            }
        }
    }

    /**
     * Takes the id explicitly, so callers can choose any of the four branches. The MutableState
     * arguments come first in order, then cuenta, app, the two strings and the function. The
     * second string goes to f$13.
     */
    constructor(
        classId: Int, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>,
        state3: MutableState<*>, state4: MutableState<*>, state5: MutableState<*>, state6: MutableState<*>,
        state7: MutableState<*>, state8: MutableState<*>, state9: MutableState<*>, state10: MutableState<*>,
        state11: MutableState<*>, state12: MutableState<*>, cuenta: Cuenta, app: App, text: String,
        text1: String, function: Function0<*>
    ) {
        `$r8$classId` = classId
        `f$0` = text
        `f$1` = app
        `f$2` = cuenta
        `f$3` = function
        `f$4` = state
        `f$5` = state1
        `f$6` = state2
        `f$7` = state3
        `f$8` = state4
        `f$9` = state5
        `f$10` = state6
        `f$11` = state7
        `f$12` = state8
        `f$13` = text1
        `f$14` = state9
        `f$15` = state10
        `f$16` = state11
        `f$17` = state12
    }
}
