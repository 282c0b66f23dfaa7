/*
 * Builds a two-argument callback, of the kind used for Compose content, whose nine captured values
 * feed either a ReproductorTvKt function or an AjustesKt function. Each constructor fixes the
 * selector and decides what the loosely typed slots hold. Invoke casts those slots back to the
 * types that constructor stored, and casts its own arguments to Composer and Int.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import com.zaldetec.nativa.pantallas.AjustesKt

class `ReproductorTvKt$$ExternalSyntheticLambda6` : Function2<Any?, Any?, Any?> {
    // Selects which lambda body this instance runs.
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: String
    /**
     * Holds an ImageVector for selector 0 and a String for selector 1.
     */
    @JvmField val `f$1`: Any?
    @JvmField val `f$2`: Float
    /**
     * Holds a FocusRequester for selector 0 and a List for selector 1.
     */
    @JvmField val `f$3`: Any?
    @JvmField val `f$4`: Function0<*>
    @JvmField val `f$5`: Boolean
    /**
     * Holds a second Function0 for selector 0. For selector 1 it is never cast and is passed on as
     * it is.
     */
    @JvmField val `f$6`: Any?
    @JvmField val `f$7`: Int
    @JvmField val `f$8`: Int

    constructor(s: String, vector: ImageVector, f: Float, requester: FocusRequester, function: Function0<*>, z: Boolean, function1: Function0<*>, i: Int, i1: Int) {
        `$r8$classId` = 0
        `f$0` = s
        `f$1` = vector
        `f$2` = f
        `f$3` = requester
        `f$4` = function
        `f$5` = z
        `f$6` = function1
        `f$7` = i
        `f$8` = i1
    }

    /**
     * Fields are assigned out of declaration order, so the argument position does not match the
     * field number: the fourth argument lands in f$6 and the fifth, the Float, lands in f$2.
     */
    constructor(s: String, s1: String, list: List<*>, o: Any?, f: Float, z: Boolean, function: Function0<*>, i: Int, i1: Int) {
        `$r8$classId` = 1
        `f$0` = s
        `f$1` = s1
        `f$3` = list
        `f$6` = o
        `f$2` = f
        `f$5` = z
        `f$4` = function
        `f$7` = i
        `f$8` = i1
    }

    override fun invoke(o: Any?, o1: Any?): Any? {
        when (`$r8$classId`) {
            0 -> {
                val vector = `f$1` as ImageVector
                val requester = `f$3` as FocusRequester
                val function = `f$6` as Function0<*>
                val composer = o as Composer
                val intValue = o1 as Int
                return ReproductorTvKt.`$r8$lambda$t077momb4jjf0Nf5rpak_VzJl_U`(`f$0`, vector, `f$2`, requester, `f$4`, `f$5`,
                    function, `f$7`, `f$8`, composer, intValue)
            }
            else -> {
                val s = `f$1` as String
                val list = `f$3` as List<*>
                val composer = o as Composer
                val intValue = o1 as Int
                // The argument order follows the AjustesKt function: f$6 comes before f$2, and f$5
                // before f$4, the reverse of their field numbering.
                return AjustesKt.`$r8$lambda$BDBZLaeeTcH8SybYJ9NuMIkVNog`(`f$0`, s, list, `f$6`, `f$2`, `f$5`, `f$4`, `f$7`, `f$8`,
                    composer, intValue)
            }
        }
    }
}
