/*
 * Carries the same six captured values as the Capa-taking EnTele callback, but its call shape
 * takes only a Composer and an Int. It forwards all eight to one EnTele function.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.reproductor.Eleccion
import com.zaldetec.nativa.ui.App

class `EnTele$$ExternalSyntheticLambda6` : Function2<Any?, Any?, Any?> {
    @JvmField val `f$0`: String?
    @JvmField val `f$1`: QueVer?
    @JvmField val `f$2`: App?
    @JvmField val `f$3`: Enlace?
    @JvmField val `f$4`: Double
    @JvmField val `f$5`: Eleccion?

    constructor(app: App?, str: String?, queVer: QueVer?, enlace: Enlace?, d: Double, eleccion: Eleccion?) {
        // The App is passed first but stored in f$2. invoke restores the target's order (String,
        // QueVer, App, Enlace, Double, Eleccion).
        this.`f$2` = app
        this.`f$0` = str
        this.`f$1` = queVer
        this.`f$3` = enlace
        this.`f$4` = d
        this.`f$5` = eleccion
    }

    override fun invoke(o: Any?, o1: Any?): Any? {
        val composer = o as Composer?
        val intValue = o1 as Int
        return EnTele.`$r8$lambda$A41Tce3TAOxtG9UpWTxiUkX7GWQ`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, composer, intValue)
    }
}
