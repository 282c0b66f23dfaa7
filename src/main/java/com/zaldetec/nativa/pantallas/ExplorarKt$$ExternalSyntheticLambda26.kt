/*
 * Captures an EstadoExplorar and a FiltrosExplorar for a three-argument callback that receives a
 * scope, a Composer and an Int, and forwards all five values to one of five ExplorarKt functions.
 * Selectors 0 and 3 pass a FlowRowScope with the state first. Selectors 1 and 2, and the default
 * branch, pass a RowScope with the filters first.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

/** Lambda class shared by several lambdas; `$r8$classId` selects the body that runs. */
class `ExplorarKt$$ExternalSyntheticLambda26` : Function3<Any?, Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: EstadoExplorar
    @JvmField val `f$1`: FiltrosExplorar

    /**
     * This two-argument form always sets selector 0, the FlowRowScope branch that takes the state
     * before the filters.
     */
    constructor(estadoExplorar: EstadoExplorar, filtrosExplorar: FiltrosExplorar) {
        this.`$r8$classId` = 0
        this.`f$0` = estadoExplorar
        this.`f$1` = filtrosExplorar
    }

    /**
     * The filters-first parameter order matches branches 1, 2 and the default, though any selector
     * may be given. Both constructors fill the same two fields, so only the argument order
     * differs.
     */
    constructor(filtrosExplorar: FiltrosExplorar, estadoExplorar: EstadoExplorar, i: Int) {
        this.`$r8$classId` = i
        this.`f$1` = filtrosExplorar
        this.`f$0` = estadoExplorar
    }

    override fun invoke(obj: Any?, obj2: Any?, obj3: Any?): Any? {
        return when (this.`$r8$classId`) {
            // Any selector above 3, not only 4, runs the last branch.
            0 -> ExplorarKt.`$r8$lambda$1LKdhB2_8MxInSAmMXbeyRF_Nhk`(this.`f$0`, this.`f$1`, obj as FlowRowScope?, obj2 as Composer?, obj3 as Int)
            1 -> ExplorarKt.`$r8$lambda$s6wCqHn0TFdVfzKSLCTI8LoUbUc`(this.`f$1`, this.`f$0`, obj as RowScope?, obj2 as Composer?, obj3 as Int)
            2 -> ExplorarKt.`$r8$lambda$f8c_DjthXLaBqZvjbqKbJP2sZkI`(this.`f$1`, this.`f$0`, obj as RowScope?, obj2 as Composer?, obj3 as Int)
            3 -> ExplorarKt.`$r8$lambda$Pz7T0wl32AgJLveZdNnlFpHz1wI`(this.`f$0`, this.`f$1`, obj as FlowRowScope?, obj2 as Composer?, obj3 as Int)
            else -> ExplorarKt.`$r8$lambda$7391bQxb99yNlen6E9WbfJtY_aM`(this.`f$1`, this.`f$0`, obj as RowScope?, obj2 as Composer?, obj3 as Int)
        }
    }
}
