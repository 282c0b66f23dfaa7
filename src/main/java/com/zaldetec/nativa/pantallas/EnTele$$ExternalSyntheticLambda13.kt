/*
 * Holds six values captured for one EnTele function and passes them on, together with a Capa, a
 * Composer and an Int supplied at call time. It has no id, so every call reaches the same target.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.reproductor.Eleccion
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa

class `EnTele$$ExternalSyntheticLambda13` : Function3<Any?, Any?, Any?, Any?> {
    @JvmField val `f$0`: String?
    @JvmField val `f$1`: QueVer?
    @JvmField val `f$2`: App?
    @JvmField val `f$3`: Enlace?
    @JvmField val `f$4`: Double
    @JvmField val `f$5`: Eleccion?

    constructor(app: App?, str: String?, queVer: QueVer?, enlace: Enlace?, d: Double, eleccion: Eleccion?) {
        // Constructor order differs from slot order: the App is passed first but stored in f$2.
        // invoke rebuilds the target's order (String, QueVer, App, Enlace, Double, Eleccion).
        this.`f$2` = app
        this.`f$0` = str
        this.`f$1` = queVer
        this.`f$3` = enlace
        this.`f$4` = d
        this.`f$5` = eleccion
    }

    override fun invoke(o: Any?, o1: Any?, o2: Any?): Any? {
        val capa = o as Capa?
        val composer = o1 as Composer?
        val intValue = o2 as Int
        return EnTele.`$r8$lambda$BxWgQFR__D6RjKbiO0BAZujPMmI`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, capa, composer, intValue)
    }
}
