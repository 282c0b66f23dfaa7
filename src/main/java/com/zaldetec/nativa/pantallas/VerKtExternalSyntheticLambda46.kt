/*
 * Adapts a no-argument call into one of four functions in VerKt, AjustesCatalogosKt or AjustesKt,
 * each given the same App and three MutableStates. No casts occur, so any id works with any stored
 * values. The id only decides which function runs, and that function's result becomes the return
 * value.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.ui.App

// Shared lambda holder; $r8$classId selects which lambda body invoke() runs.
class VerKtExternalSyntheticLambda46 : Function0<Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: App
    @JvmField val `f$1`: MutableState<*>
    @JvmField val `f$2`: MutableState<*>
    @JvmField val `f$3`: MutableState<*>

    constructor(app: App, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>,
            i: Int) {
        // 0, 1 and 2 select their own branches; any other value runs the second AjustesKt
        // function.
        `$r8$classId` = i
        `f$0` = app
        `f$1` = state
        `f$2` = state1
        `f$3` = state2
    }

    override fun invoke(): Any? {
        return when (`$r8$classId`) {
            0 -> {
                // These locals are plain aliases; every branch passes the fields in declaration
                // order.
                val state = `f$2`
                val state1 = `f$3`
                VerKt.`$r8$lambda$PjXZdtU3L0_GTq5s0Ajdnc5JHEo`(`f$0`, `f$1`, state, state1)
            }
            1 -> {
                val state = `f$2`
                val state1 = `f$3`
                AjustesCatalogosKt.`$r8$lambda$5r_vdBika8wFeh2giZCmhc9P93M`(`f$0`, `f$1`, state, state1)
            }
            2 -> {
                val state = `f$2`
                val state1 = `f$3`
                AjustesKt.`$r8$lambda$xc4zCVKYMl0XSCN1P5PbVjcuO6w`(`f$0`, `f$1`, state, state1)
            }
            else -> {
                val state = `f$2`
                val state1 = `f$3`
                AjustesKt.`$r8$lambda$4BM98ADsw4qlrXJFnywiHLjW5Fo`(`f$0`, `f$1`, state, state1)
            }
        }
    }
}
