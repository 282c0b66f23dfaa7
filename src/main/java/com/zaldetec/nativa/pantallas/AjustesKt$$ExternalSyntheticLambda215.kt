/*
 * Captures one MutableState and an App and works as a two-argument callback taking a Composer and
 * an Int. It forwards the state, the App and both arguments to one of seven functions, chosen by
 * the id. Ids 0 to 5 go to AjustesKt, and any other id goes to AjustesUsenetKt.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.App
import kotlin.jvm.functions.Function2

class `AjustesKt$$ExternalSyntheticLambda215` : Function2<Any?, Any?, Any?> {
    // Selects which lambda body invoke() runs.
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: MutableState<*>
    @JvmField val `f$1`: App

    /**
     * With no id parameter, the id is fixed at 0, so instances from this constructor always run
     * the `sCGsv...` branch.
     */
    constructor(app: App, state: MutableState<*>) {
        `$r8$classId` = 0
        `f$0` = state
        `f$1` = app
    }

    /**
     * Both casts happen before dispatch. A Composer or Int of the wrong type fails the same way
     * for every id.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val classId = `$r8$classId`
        val composer = p1 as Composer
        val intValue = p2 as Int
        return when (classId) {
            0 -> AjustesKt.`$r8$lambda$sCGsv_FK7JCewXfwprGlH_vEZKc`(`f$0`, `f$1`, composer, intValue)
            1 -> AjustesKt.`$r8$lambda$_ad1hmNJ6C_pGvFuF2aQtnbEmfw`(`f$0`, `f$1`, composer, intValue)
            2 -> AjustesKt.`$r8$lambda$UtQ9RYklE3ctqmiwn9yEJLPsj2s`(`f$0`, `f$1`, composer, intValue)
            3 -> AjustesKt.`$r8$lambda$Qe0nwvQsKZyN8fPAbdZo_Sxb6QA`(`f$0`, `f$1`, composer, intValue)
            4 -> AjustesKt.`$r8$lambda$GV05e2L4A4cSoVnisga_afExA5s`(`f$0`, `f$1`, composer, intValue)
            5 -> AjustesKt.`$r8$lambda$JR28xopwKwOr7VjqyDOKDBU8Hc0`(`f$0`, `f$1`, composer, intValue)
            else -> AjustesUsenetKt.`$r8$lambda$xQ_pK2ZBT7BhnYQi5PDrKbPBdQk`(`f$0`, `f$1`, composer, intValue)
        }
    }

    /**
     * Stores the same two captures as the first constructor but takes the id from the caller, so
     * any of the seven targets can be reached.
     */
    constructor(app: App, state: MutableState<*>, classId: Int) {
        `$r8$classId` = classId
        `f$1` = app
        `f$0` = state
    }
}
