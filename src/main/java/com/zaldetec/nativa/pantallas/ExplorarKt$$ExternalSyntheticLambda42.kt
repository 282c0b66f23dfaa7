/*
 * Gives a FiltrosExplorar and a Function1 the two-argument Composer-and-Int shape, forwarding both
 * to one of two ExplorarKt functions.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

/** Lambda class shared by several lambdas; `$r8$classId` selects the body that runs. */
class `ExplorarKt$$ExternalSyntheticLambda42` : Function2<Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: FiltrosExplorar
    @JvmField val `f$1`: Function1<*, *>

    /**
     * The parameters list the function first, but the fields store the filters in f$0, which is
     * the order both targets take them in.
     */
    constructor(function1: Function1<*, *>, filtrosExplorar: FiltrosExplorar, i: Int) {
        this.`$r8$classId` = i
        this.`f$0` = filtrosExplorar
        this.`f$1` = function1
    }

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        return when (this.`$r8$classId`) {
            // Selector 0 runs the first target, and all other values run the second.
            0 -> ExplorarKt.`$r8$lambda$0I0FTaV5qRGg51kOp1MPavE8y_M`(this.`f$0`, this.`f$1`, obj as Composer?, obj2 as Int)
            else -> ExplorarKt.`$r8$lambda$2LmG0VmI_lOGex2ikcJJCHKD1O8`(this.`f$0`, this.`f$1`, obj as Composer?, obj2 as Int)
        }
    }
}
