/*
 * Adapts a Composer-and-Int call into one of two VerKt functions, and the last constructor
 * argument chooses which. Both functions receive the same six captured values in field order.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

import com.zaldetec.nativa.addons.Enlace

// Shared lambda holder; $r8$classId selects which lambda body invoke() runs.
class VerKtExternalSyntheticLambda43 : Function2<Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: Enlace
    @JvmField val `f$1`: Boolean
    @JvmField val `f$2`: Function0<*>
    @JvmField val `f$3`: Function0<*>
    @JvmField val `f$4`: Int
    @JvmField val `f$5`: Int

    constructor(enlace: Enlace, z: Boolean, function: Function0<*>, function1: Function0<*>, i: Int,
            i1: Int, i2: Int) {
        // Id 0 picks the first VerKt function; any other value picks the second.
        `$r8$classId` = i2
        `f$0` = enlace
        `f$1` = z
        `f$2` = function
        `f$3` = function1
        // Two plain Int values kept apart from the id and forwarded unchanged to whichever
        // function runs.
        `f$4` = i
        `f$5` = i1
    }

    override fun invoke(o: Any?, o1: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> {
                val composer = o as Composer
                val intValue = o1 as Int
                VerKt.`$r8$lambda$w57mM883Kn10TVQd4uGhPSdFpaU`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, composer,
                        intValue)
            }
            else -> {
                val composer = o as Composer
                val intValue = o1 as Int
                VerKt.`$r8$lambda$rlwBT3EREEd7X4pMpadc9e99bCI`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, composer,
                        intValue)
            }
        }
    }
}
