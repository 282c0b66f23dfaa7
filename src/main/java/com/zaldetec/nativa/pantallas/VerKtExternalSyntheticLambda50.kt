/*
 * Adapts a three-argument call into one of seven functions across VerKt, Abriendo, AjustesKt,
 * FichaKt and PrincipalKt, picked by the id given at construction. The call's first argument is a
 * scope or a Capa, followed by a Composer and an Int. Every branch receives the same App and
 * String. Only the cast of the first call argument varies, to BoxWithConstraintsScope, Capa,
 * RowScope or ColumnScope.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa

// Shared lambda holder; $r8$classId selects which lambda body invoke() runs.
class VerKtExternalSyntheticLambda50 : Function3<Any?, Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: App
    @JvmField val `f$1`: String

    constructor(app: App, s: String, i: Int) {
        // Both constructors take the id from the caller and store the same fields, so they differ
        // only in argument order.
        `$r8$classId` = i
        `f$0` = app
        `f$1` = s
    }

    override fun invoke(o: Any?, o1: Any?, o2: Any?): Any? {
        // The captured fields are never cast, so any id constructs without error. A mismatch shows
        // up only when the first call argument has the wrong type for the chosen branch.
        return when (`$r8$classId`) {
            0 -> {
                val scope = o as BoxWithConstraintsScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                VerKt.`$r8$lambda$VGU72hmHMXdqDtqRpbciYzskPQw`(`f$0`, `f$1`, scope, composer, intValue)
            }
            1 -> {
                val capa = o as Capa
                val composer = o1 as Composer
                val intValue = o2 as Int
                Abriendo.`$r8$lambda$z7Y99W4ZEp_u2nln_SN66RphEjU`(`f$0`, `f$1`, capa, composer, intValue)
            }
            2 -> {
                val scope = o as RowScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                AjustesKt.`$r8$lambda$fKZuj_gXRe0JJe0tQgio7IySjZI`(`f$0`, `f$1`, scope, composer, intValue)
            }
            3 -> {
                val capa = o as Capa
                val composer = o1 as Composer
                val intValue = o2 as Int
                AjustesKt.`$r8$lambda$eHOu1sdNdqH8r2STU2ZlVWVYmO0`(`f$0`, `f$1`, capa, composer, intValue)
            }
            4 -> {
                val capa = o as Capa
                val composer = o1 as Composer
                val intValue = o2 as Int
                AjustesKt.`$r8$lambda$MBzcgN_kkNnIU37Y0nN1LCrJ8Ww`(`f$0`, `f$1`, capa, composer, intValue)
            }
            5 -> {
                val scope = o as RowScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                FichaKt.`$r8$lambda$kXrdKmXBJq1U_J4IFgfmNYCIsqE`(`f$0`, `f$1`, scope, composer, intValue)
            }
            else -> {
                val scope = o as ColumnScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                PrincipalKt.`$r8$lambda$2LeoD0ySzgKSeTlFOXj1GvRbHbE`(`f$1`, `f$0`, scope, composer, intValue)
            }
        }
    }

    constructor(s: String, app: App, i: Int) {
        `$r8$classId` = i
        `f$1` = s
        `f$0` = app
    }
}
