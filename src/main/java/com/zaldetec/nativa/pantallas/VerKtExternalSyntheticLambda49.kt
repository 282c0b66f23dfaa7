/*
 * Adapts a Composer-and-Int call into one of two VerKt functions, both of which receive the App,
 * String, Capa and Int captured here. Id 0 chooses the first function and any other id the second.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa

// Shared lambda holder; $r8$classId selects which lambda body invoke() runs.
class VerKtExternalSyntheticLambda49 : Function2<Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: App
    @JvmField val `f$1`: String
    @JvmField val `f$2`: Capa
    @JvmField val `f$3`: Int

    /**
     * The last parameter is the id and the one before it is the forwarded Int, so swapping them
     * changes both the branch and the value passed.
     */
    constructor(app: App, s: String, capa: Capa, i: Int, i1: Int) {
        `$r8$classId` = i1
        `f$0` = app
        `f$1` = s
        `f$2` = capa
        `f$3` = i
    }

    override fun invoke(o: Any?, o1: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> {
                val composer = o as Composer
                val intValue = o1 as Int
                VerKt.`$r8$lambda$tofyr6cl3gaWqSmSPa7pB57UKuk`(`f$0`, `f$1`, `f$2`, `f$3`, composer, intValue)
            }
            else -> {
                val composer = o as Composer
                val intValue = o1 as Int
                VerKt.`$r8$lambda$AshPGnELhMQYaOGT9PxEq4_UW2c`(`f$0`, `f$1`, `f$2`, `f$3`, composer, intValue)
            }
        }
    }
}
