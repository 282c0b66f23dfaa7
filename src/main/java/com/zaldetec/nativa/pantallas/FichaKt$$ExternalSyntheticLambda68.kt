/*
 * Captures an App and a MutableState and, when invoked with no arguments, hands both to one of ten
 * static bodies in FichaKt, AjustesKt, AjustesTelegramKt, AjustesUsenetKt, BuscarBibliotecaKt or
 * InicioKt, chosen by $r8$classId.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.App

class `FichaKt$$ExternalSyntheticLambda68` : Function0<Any?> {
    @JvmField
    val `$r8$classId`: Int
    @JvmField
    val `f$0`: App?
    @JvmField
    val `f$1`: MutableState<*>?

    constructor(app: App?, state: MutableState<*>?, classId: Int) {
        `$r8$classId` = classId
        `f$0` = app
        `f$1` = state
    }

    // Runs the lambda body selected by $r8$classId.
    override fun invoke(): Any? {
        // Ids 0 to 8 each map to a fixed target, while 9 and any other value fall to the InicioKt
        // body. Every target takes the same two captures in the same order, so adding a case needs
        // no new fields.
        when (`$r8$classId`) {
            0 -> return FichaKt.`$r8$lambda$yEowebVWsmXQNRXujH776GKr81M`(`f$0`, `f$1`)
            1 -> return AjustesKt.`$r8$lambda$Xv5Xum88uk00E2KGY5D7zubcITo`(`f$0`, `f$1`)
            2 -> return AjustesKt.`$r8$lambda$kMC_VYkgWO1fp7Syg5Yv_tYqmzk`(`f$0`, `f$1`)
            3 -> return AjustesKt.`$r8$lambda$s_3Crrf_qZcb3SKuX3n1N6Mi_fc`(`f$0`, `f$1`)
            4 -> return AjustesKt.`$r8$lambda$f0mLSYfajkO2G1eo6xYy_pPpyOE`(`f$0`, `f$1`)
            5 -> return AjustesKt.`$r8$lambda$D8_AczasfNN76O4dT3mgwoBmiZk`(`f$0`, `f$1`)
            6 -> return AjustesTelegramKt.`$r8$lambda$QFDVLy0Stgj733UKVg1bX_zBRAI`(`f$0`, `f$1`)
            7 -> return AjustesUsenetKt.`$r8$lambda$u_iTyiYWNwqH_Xx3fpPIH6mR9AU`(`f$0`, `f$1`)
            8 -> return BuscarBibliotecaKt.`$r8$lambda$Z3dnNPgLLzBgb0ODHWZpBxRWyDQ`(`f$0`, `f$1`)
            else -> return InicioKt.`$r8$lambda$Y2REThdpF1J7V9yq3eX8ghK0Qoo`(`f$0`, `f$1`)
        }
    }
}
