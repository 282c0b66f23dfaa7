/*
 * Binds a Function1, a FiltrosExplorar and a List into a one-argument callback. It hands all
 * three, with its argument cast to Int, to one of two ExplorarKt functions.
 */
package com.zaldetec.nativa.pantallas

/** Lambda class shared by several lambdas; `$r8$classId` selects the body that runs. */
class `ExplorarKt$$ExternalSyntheticLambda17` : Function1<Any?, Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: Function1<*, *>
    @JvmField val `f$1`: FiltrosExplorar
    @JvmField val `f$2`: List<*>

    constructor(function1: Function1<*, *>, filtrosExplorar: FiltrosExplorar, list: List<*>, i: Int) {
        this.`$r8$classId` = i
        this.`f$0` = function1
        this.`f$1` = filtrosExplorar
        this.`f$2` = list
    }

    override fun invoke(obj: Any?): Any? {
        return when (this.`$r8$classId`) {
            // Only selector 0 reaches the first function, and every other value, not just 1, runs
            // the second.
            0 -> ExplorarKt.`$r8$lambda$5OnT9n6knb1Wp1bgUDHAmiILKBI`(this.`f$0`, this.`f$1`, this.`f$2`, obj as Int)
            else -> ExplorarKt.`$r8$lambda$bgz9TMXCghfJ_yfO9XZJilNA6oA`(this.`f$0`, this.`f$1`, this.`f$2`, obj as Int)
        }
    }
}
