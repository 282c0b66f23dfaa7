/*
 * Bundles an App, a ColeccionConf and an Int into a two-argument function. When called with a
 * Composer and an Int, it hands the caller's two arguments and its three stored values to one of
 * three static bodies chosen by the stored id.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.ui.App

// Shared composable lambda: classId picks which generated body runs.
class ColeccionDentroKtExternalSyntheticLambda19 : Function2<Any?, Any?, Any?> {
    val `$r8$classId`: Int
    val `f$1`: ColeccionConf
    val `f$2`: Int
    val `f$0`: App

    /**
     * Fixes the id at 2, so invoke always takes the else branch.
     */
    constructor(conf: ColeccionConf, app: App, i: Int) {
        this.`$r8$classId` = 2
        this.`f$1` = conf
        this.`f$2` = i
        this.`f$0` = app
    }

    /**
     * Lets the caller choose the id: 0 and 1 pick their own bodies, and any other value falls to
     * the else branch.
     */
    constructor(app: App, conf: ColeccionConf, i: Int, classId: Int) {
        this.`$r8$classId` = classId
        this.`f$0` = app
        this.`f$1` = conf
        this.`f$2` = i
    }

    override fun invoke(p0: Any?, p1: Any?): Any? {
        // These casts throw ClassCastException unless the caller passes a Composer and an Int.
        val composer = p0 as Composer
        val intValue = p1 as Int
        return when (this.`$r8$classId`) {
            // Every branch passes conf, the Int and then app, followed by the caller's Composer
            // and Int.
            0 -> `$r8$lambda$pUR2UjBx16dGSzaM_VGNXYM7SC0`(this.`f$1`, this.`f$2`, this.`f$0`, composer, intValue)
            1 -> `$r8$lambda$hXHopcpf3EwH21aGO1FdAd1zgyU`(this.`f$1`, this.`f$2`, this.`f$0`, composer, intValue)
            else -> `$r8$lambda$OEQN6uJbw0Rh5EId0_FiCuKshqQ`(this.`f$1`, this.`f$2`, this.`f$0`, composer, intValue)
        }
    }
}
