/*
 * Adapts a call of a BoxScope, a Boolean, a Composer and an Int into one of three functions, two
 * in VerKt and one in PerfilesKt, chosen by the stored id. The Float and both flags pass straight
 * through; only f$3 is cast, to Enlace or Perfil depending on the branch.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer

import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.datos.Perfil

// Shared lambda holder; $r8$classId selects which lambda body invoke() runs.
class VerKtExternalSyntheticLambda42 : Function4<Any?, Any?, Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int
    /**
     * Holds an Enlace for ids 0 and 1, and a Perfil for any other id.
     */
    @JvmField val `f$3`: Any?
    @JvmField val `f$1`: Float
    @JvmField val `f$0`: Boolean
    @JvmField val `f$2`: Boolean

    /**
     * Fixes the id at 2, which reaches the else branch, the only one that casts f$3 to Perfil.
     */
    constructor(f: Float, perfil: Perfil, z: Boolean, z1: Boolean) {
        `$r8$classId` = 2
        `f$3` = perfil
        `f$1` = f
        `f$0` = z
        `f$2` = z1
    }

    override fun invoke(o: Any?, o1: Any?, o2: Any?, o3: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> {
                val enlace = `f$3` as Enlace
                val scope = o as BoxScope
                val booleanValue = o1 as Boolean
                val composer = o2 as Composer
                val intValue = o3 as Int
                VerKt.`$r8$lambda$Wp_d4May9v5I4vDmtkNm1NW52O4`(`f$0`, `f$1`, `f$2`, enlace, scope, booleanValue,
                        composer, intValue)
            }
            1 -> {
                val enlace = `f$3` as Enlace
                val scope = o as BoxScope
                val booleanValue = o1 as Boolean
                val composer = o2 as Composer
                val intValue = o3 as Int
                VerKt.`$r8$lambda$97Ho44OgAL7zUwgu52Pcmxh2mVM`(`f$0`, `f$1`, `f$2`, enlace, scope, booleanValue,
                        composer, intValue)
            }
            else -> {
                val perfil = `f$3` as Perfil
                val scope = o as BoxScope
                val booleanValue = o1 as Boolean
                val composer = o2 as Composer
                val intValue = o3 as Int
                // Passes the Float ahead of both flags, whereas the VerKt branches place it
                // between them.
                PerfilesKt.`$r8$lambda$Izlb_1rQogX44R0UCqQmLa5HVs0`(perfil, `f$1`, `f$0`, `f$2`, scope, booleanValue,
                        composer, intValue)
            }
        }
    }

    /**
     * Stores an Enlace in f$3, so only ids 0 and 1 keep the casts valid; any other id throws at
     * the Perfil cast.
     */
    constructor(z: Boolean, f: Float, z1: Boolean, enlace: Enlace, i: Int) {
        `$r8$classId` = i
        `f$0` = z
        `f$1` = f
        `f$2` = z1
        `f$3` = enlace
    }
}
