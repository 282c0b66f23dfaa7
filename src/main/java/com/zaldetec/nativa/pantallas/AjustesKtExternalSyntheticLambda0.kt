/*
 * Packs two floats, an int and a one-argument function into one object that runs as composable
 * content inside a column. The tag field chooses which of two AjustesKt bodies receives them. Each
 * constructor fixes the tag: the one taking the float first sets 1, the one taking the int first
 * sets 0. Invoke casts its three arguments to a column scope, a composer and an Int, and passes
 * the captured values ahead of them.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

/** Composable lambda with a column scope; `$r8$classId` selects which body runs. */
class `AjustesKt$$ExternalSyntheticLambda0` private constructor(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$2`: Float,
    @JvmField val `f$0`: Int,
    @JvmField val `f$1`: Function1<*, *>,
    @JvmField val `f$3`: Float,
) : Function3<Any?, Any?, Any?, Any?> {

    /**
     * Tag 1: the arguments are stored as f$2, f$0, f$1 and f$3 in the order given.
     */
    constructor(f: Float, i: Int, function: Function1<*, *>, f1: Float) : this(1, f, i, function, f1)

    override fun invoke(o: Any?, o1: Any?, o2: Any?): Any? {
        when (`$r8$classId`) {
            0 -> {
                val scope = o as ColumnScope
                val composer = o1 as Composer
                // Throws if the third argument is not an Int.
                val intValue = o2 as Int
                return AjustesKt.`$r8$lambda$Iswa4tWDlREpQuCA4DUs3QKrELk`(`f$2`, `f$0`, `f$1`, `f$3`, scope, composer,
                        intValue)
            }
            else -> {
                val scope = o as ColumnScope
                val composer = o1 as Composer
                val intValue = o2 as Int
                return AjustesKt.`$r8$lambda$C4_vMIvP6A77JRgp90Mk_MyL_ss`(`f$2`, `f$0`, `f$1`, `f$3`, scope, composer,
                        intValue)
            }
        }
    }

    /**
     * Tag 0: the int and function come first here, but are reordered so f$2 still holds the float
     * f, giving both branches the float, int, function, float order.
     */
    constructor(i: Int, function: Function1<*, *>, f: Float, f1: Float) : this(0, f, i, function, f1)
}
