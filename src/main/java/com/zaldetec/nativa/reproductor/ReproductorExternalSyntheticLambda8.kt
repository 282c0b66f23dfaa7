/*
 * One-argument function bound to a Reproductor. Invoke casts its argument to the type that the
 * helper for its classId expects (Float, Context, Long, Boolean or DisposableEffectScope) and
 * returns that helper's result.
 */
package com.zaldetec.nativa.reproductor

import android.content.Context
import androidx.compose.runtime.DisposableEffectScope

class ReproductorExternalSyntheticLambda8(val reproductor: Reproductor, val classId: Int) : Function1<Any?, Any?> {

    override fun invoke(argument: Any?): Any? {
        // An argument of the wrong type throws ClassCastException. A null argument also throws,
        // because every target type is non-null.
        return when (classId) {
            0 -> Reproductor.`$r8$lambda$XcjWXp5FxXcfVzcWaSi4cb9Uv8E`(reproductor, argument as Float)
            1 -> PantallaReproductorKt.`$r8$lambda$D_OJDDqftzuE75oqGV1b5vb4mpY`(reproductor, argument as Context)
            2 -> `Reproductor$fabrica$1`.`$r8$lambda$DtEU1VFcBP_a2n6uGRPVx9rnpOo`(reproductor, argument as Long)
            3 -> `Reproductor$fabrica$1`.`$r8$lambda$5rP3TqP6oop364WBwRt_X1dpulc`(reproductor, argument as Boolean)
            else -> VentanaFlotanteKt.`$r8$lambda$NqVh40pW5nnJGYCYVnKXlfQRB_I`(reproductor, argument as DisposableEffectScope)
        }
    }
}
