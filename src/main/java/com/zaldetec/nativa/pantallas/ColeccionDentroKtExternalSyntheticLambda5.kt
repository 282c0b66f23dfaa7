/*
 * Wraps an Obra, a ColeccionConf and an App as a three-argument function. The constructor that
 * built the instance fixes its id. That id decides whether invoke casts its arguments to Capa,
 * Composer and Int or to RowScope, Composer and Int. It also picks which of two static bodies
 * receives them together with the stored values.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa

// Shared composable lambda: classId picks which generated body runs.
class ColeccionDentroKtExternalSyntheticLambda5 : Function3<Any?, Any?, Any?, Any?> {
    val `$r8$classId`: Int
    val `f$1`: ColeccionConf
    val `f$0`: Obra
    val `f$2`: App

    /**
     * Sets id 1, the RowScope branch, where the body gets conf before obra.
     */
    constructor(conf: ColeccionConf, obra: Obra, app: App) {
        this.`$r8$classId` = 1
        this.`f$1` = conf
        this.`f$0` = obra
        this.`f$2` = app
    }

    /**
     * Sets id 0, the Capa branch, where obra is passed first.
     */
    constructor(obra: Obra, conf: ColeccionConf, app: App) {
        this.`$r8$classId` = 0
        this.`f$0` = obra
        this.`f$1` = conf
        this.`f$2` = app
    }

    override fun invoke(p0: Any?, p1: Any?, p2: Any?): Any? {
        return when (this.`$r8$classId`) {
            0 -> {
                val capa = p0 as Capa
                val composer = p1 as Composer
                val intValue = p2 as Int
                `$r8$lambda$bSUVSjELye_hPuTFVUfuUrb0dCQ`(this.`f$0`, this.`f$1`, this.`f$2`, capa, composer, intValue)
            }
            else -> {
                // If any id other than 0 reaches here with a non-RowScope first argument, the cast
                // throws ClassCastException.
                val scope = p0 as RowScope
                val composer = p1 as Composer
                val intValue = p2 as Int
                `$r8$lambda$qPItgZDaS807OaXPFNC6zh_cESY`(this.`f$1`, this.`f$0`, this.`f$2`, scope, composer, intValue)
            }
        }
    }
}
