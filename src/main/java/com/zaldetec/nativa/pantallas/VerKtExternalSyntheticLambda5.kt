/*
 * Adapts a three-argument call into one of two VerKt functions; branch 0 expects a RowScope as the
 * first argument and the other branch a Capa. Only the constructor used decides the branch, since
 * both constructors take the same four types in different orders.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa

// Shared lambda holder; $r8$classId selects which lambda body invoke() runs.
class VerKtExternalSyntheticLambda5 : Function3<Any?, Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$3`: Enlace
    @JvmField val `f$0`: App
    @JvmField val `f$1`: Local
    @JvmField val `f$2`: QueVer

    /**
     * The Enlace-first order sets id 1, the Capa branch, which passes the Enlace ahead of the App.
     */
    constructor(enlace: Enlace, app: App, local: Local, ver: QueVer) {
        `$r8$classId` = 1
        `f$3` = enlace
        `f$0` = app
        `f$1` = local
        `f$2` = ver
    }

    override fun invoke(o: Any?, o1: Any?, o2: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> {
                val scope = o as RowScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                VerKt.`$r8$lambda$Qgv6SELb_5NSO_lzgviM8X3LrmU`(`f$0`, `f$1`, `f$2`, `f$3`, scope, composer, intValue)
            }
            else -> {
                val capa = o as Capa
                val composer = o1 as Composer
                val intValue = o2 as Int
                VerKt.`$r8$lambda$JJvLxgjgzgiogHPUWdGF_Swkf1Q`(`f$3`, `f$0`, `f$1`, `f$2`, capa, composer, intValue)
            }
        }
    }

    /**
     * The App-first order sets id 0, the RowScope branch, which passes the Enlace last.
     */
    constructor(app: App, local: Local, ver: QueVer, enlace: Enlace) {
        `$r8$classId` = 0
        `f$0` = app
        `f$1` = local
        `f$2` = ver
        `f$3` = enlace
    }
}
