/*
 * Captures an App and six MutableState holders for a two-argument callback taking a Composer and
 * an Int. Two constructors fill the same fields from differently ordered parameters. Each also
 * fixes the id: one always yields 1 and the other always yields 0. invoke then forwards f$1, f$2,
 * f$0 and f$3 to f$6 to one of two AjustesKt functions, so the App always arrives third.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.App
import kotlin.jvm.functions.Function2

class `AjustesKt$$ExternalSyntheticLambda223` : Function2<Any?, Any?, Any?> {
    // Selects which lambda body invoke() runs.
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$1`: MutableState<*>
    @JvmField val `f$2`: MutableState<*>
    @JvmField val `f$0`: App
    @JvmField val `f$3`: MutableState<*>
    @JvmField val `f$4`: MutableState<*>
    @JvmField val `f$5`: MutableState<*>
    @JvmField val `f$6`: MutableState<*>

    /**
     * Here the App is the third argument and the first two states fill f$1 and f$2. The id is
     * always 1, so invoke reaches the `qZuwS...` target.
     */
    constructor(
        state: MutableState<*>, state1: MutableState<*>, app: App, state2: MutableState<*>,
        state3: MutableState<*>, state4: MutableState<*>, state5: MutableState<*>
    ) {
        `$r8$classId` = 1
        `f$1` = state
        `f$2` = state1
        `f$0` = app
        `f$3` = state2
        `f$4` = state3
        `f$5` = state4
        `f$6` = state5
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Only the two constructors set the id, and they yield only 0 or 1. The else branch
        // therefore serves exactly id 1.
        return when (`$r8$classId`) {
            0 -> {
                val composer = p1 as Composer
                val intValue = p2 as Int
                AjustesKt.`$r8$lambda$yScUZPBmpsOS30dKyXniSTjXSQM`(`f$1`, `f$2`, `f$0`, `f$3`, `f$4`, `f$5`, `f$6`, composer,
                    intValue)
            }
            else -> {
                val composer = p1 as Composer
                val intValue = p2 as Int
                AjustesKt.`$r8$lambda$qZuwS_yMPwijRrHDMVswvNx4PDg`(`f$1`, `f$2`, `f$0`, `f$3`, `f$4`, `f$5`, `f$6`, composer,
                    intValue)
            }
        }
    }

    /**
     * Here the App comes first, and the id is always 0, which selects the `yScUZ...` target. The
     * states land in the same slots as with the other constructor, so the forwarded order is the
     * same.
     */
    constructor(
        app: App, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>,
        state3: MutableState<*>, state4: MutableState<*>, state5: MutableState<*>
    ) {
        `$r8$classId` = 0
        `f$0` = app
        `f$1` = state
        `f$2` = state1
        `f$3` = state2
        `f$4` = state3
        `f$5` = state4
        `f$6` = state5
    }
}
