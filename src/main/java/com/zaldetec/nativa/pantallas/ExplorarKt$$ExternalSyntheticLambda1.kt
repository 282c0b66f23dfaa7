/*
 * Adapts one of four ExplorarKt functions into a one-argument callback. The constructor stores a
 * Function1, a FiltrosExplorar and a selector. Each invoke passes both stored values and the
 * argument, cast to Int, to the function that the selector picks.
 */
package com.zaldetec.nativa.pantallas

/** Lambda class shared by several lambdas; `$r8$classId` selects the body that runs. */
class `ExplorarKt$$ExternalSyntheticLambda1` : Function1<Any?, Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: Function1<*, *>
    @JvmField val `f$1`: FiltrosExplorar

    constructor(function1: Function1<*, *>, filtrosExplorar: FiltrosExplorar, i: Int) {
        this.`$r8$classId` = i
        this.`f$0` = function1
        this.`f$1` = filtrosExplorar
    }

    override fun invoke(obj: Any?): Any? {
        return when (this.`$r8$classId`) {
            // Selector values 0 to 2 pick a function by exact match, and any other value,
            // negatives included, falls to the last branch. A null or non-Int argument makes the
            // cast throw before any function is called.
            0 -> ExplorarKt.`$r8$lambda$bDPOfSafqZrbv5Gj0E4SUoUmIvY`(this.`f$0`, this.`f$1`, obj as Int)
            1 -> ExplorarKt.`$r8$lambda$3trWzokucwj7uhEMjrlE_coLNZE`(this.`f$0`, this.`f$1`, obj as Int)
            2 -> ExplorarKt.`$r8$lambda$kZKw88j68UQQkaAirLZ6o0YkHNA`(this.`f$0`, this.`f$1`, obj as Int)
            else -> ExplorarKt.`$r8$lambda$hjFW_DR9ZvTUgJVATzzYV1U29R8`(this.`f$0`, this.`f$1`, obj as Int)
        }
    }
}
