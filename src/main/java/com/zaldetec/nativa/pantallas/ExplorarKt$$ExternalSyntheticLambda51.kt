/*
 * Captures eight values: a FiltrosExplorar, a Function1, a Function0, a List, an Int, a Float and
 * two more Ints. It exposes them as a Composer-and-Int callback that forwards everything, with the
 * same arguments in the same order, to one of two ExplorarKt functions.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

/** Lambda class shared by several lambdas; `$r8$classId` selects the body that runs. */
class `ExplorarKt$$ExternalSyntheticLambda51` : Function2<Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: FiltrosExplorar
    @JvmField val `f$1`: Function1<*, *>
    @JvmField val `f$2`: Function0<*>
    @JvmField val `f$3`: List<*>
    @JvmField val `f$4`: Int
    @JvmField val `f$5`: Float
    @JvmField val `f$6`: Int
    @JvmField val `f$7`: Int

    /**
     * The selector is the last parameter, i4, after three other Ints. Swapping it with i, i2 or i3
     * would route the call to the wrong branch or pass the wrong number without any error.
     */
    constructor(filtrosExplorar: FiltrosExplorar, function1: Function1<*, *>, function0: Function0<*>, list: List<*>, i: Int, f: Float, i2: Int, i3: Int, i4: Int) {
        this.`$r8$classId` = i4
        this.`f$0` = filtrosExplorar
        this.`f$1` = function1
        this.`f$2` = function0
        this.`f$3` = list
        this.`f$4` = i
        this.`f$5` = f
        this.`f$6` = i2
        this.`f$7` = i3
    }

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        return when (this.`$r8$classId`) {
            // Fields go through in declaration order, f$0 to f$7, followed by the Composer and the
            // Int. Only selector 0 reaches the first target.
            0 -> ExplorarKt.`$r8$lambda$4zlpTreRKNXyLiWDNCaBYi_g7Yo`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, obj as Composer?, obj2 as Int)
            else -> ExplorarKt.`$r8$lambda$RjmhNoPm43KHmzzJYruqnns8J54`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, obj as Composer?, obj2 as Int)
        }
    }
}
