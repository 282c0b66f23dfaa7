/*
 * Wraps another two-argument composable function together with an Int. When invoked with a
 * composer and an Int, it passes all four values to one of three AjustesKt bodies for tags 0 to 2,
 * or to SeccionesKt for any other tag.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

/** Composable content wrapping another composable; `$r8$classId` selects which body runs. */
class `AjustesKt$$ExternalSyntheticLambda112`(i: Int, i1: Int, function: Function2<*, *, *>) : Function2<Any?, Any?, Any?> {
    /**
     * The tag is the second constructor parameter, while the first parameter becomes f$1; mixing
     * them up at a call site changes which body runs without any error.
     */
    @JvmField val `$r8$classId`: Int = i1
    @JvmField val `f$0`: Function2<*, *, *> = function
    @JvmField val `f$1`: Int = i

    override fun invoke(o: Any?, o1: Any?): Any? {
        val i = `$r8$classId`
        val composer = o as Composer
        val intValue = o1 as Int
        return when (i) {
            0 -> AjustesKt.`$r8$lambda$4Ksbj2RXK3lVOaci0swQEu1_mpM`(`f$0`, `f$1`, composer, intValue)
            1 -> AjustesKt.`$r8$lambda$qmALzY5eOd0k4SGoH0bjwOi6XfI`(`f$0`, `f$1`, composer, intValue)
            2 -> AjustesKt.`$r8$lambda$OBEm5UhT8VlCZ27jHkqsWlgHi90`(`f$0`, `f$1`, composer, intValue)
            else -> SeccionesKt.`$r8$lambda$dnri7M4pLSYX2lmeAFZDBg_22K4`(`f$0`, `f$1`, composer, intValue)
        }
    }
}
