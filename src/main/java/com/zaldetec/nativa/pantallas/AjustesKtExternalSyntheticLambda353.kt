/*
 * Wraps one captured two-argument content function and adapts it to a three-argument call of
 * (scope, composer, changed), routing to one of eleven bodies across AjustesKt,
 * AjustesCatalogosKt, EditorAvatarKt, EstrenosKt, MandoTeleKt and SeccionesKt. The caller chooses
 * the body through classId at construction. invoke then casts the scope to the layout scope that
 * body expects: FlowRowScope, ColumnScope or RowScope.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

// Forwards the captured content to the lambda body selected by $r8$classId.
class `AjustesKt$$ExternalSyntheticLambda353` : Function3<Any?, Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: Function2<*, *, *>?

    constructor(classId: Int, content: Function2<*, *, *>?) {
        // There is no range check: any value outside 0 to 9 falls through to the last SeccionesKt
        // body, so 10 and 42 behave the same.
        this.`$r8$classId` = classId
        // Forwarded unchanged as the first argument of every body.
        this.`f$0` = content
    }

    /**
     * A scope of the wrong layout type for the chosen id, for example a ColumnScope with id 0,
     * throws a ClassCastException at the cast.
     */
    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any? {
        return when (this.`$r8$classId`) {
            0 -> AjustesKt.`$r8$lambda$PW3WIYmFi8SEWHWz1KvZnQ9dHCI`(this.`f$0`, scope as FlowRowScope?, composer as Composer?, changed as Int)
            1 -> AjustesCatalogosKt.`$r8$lambda$FoEEQSjSBqHDjFIKjoT8iZn0GhM`(this.`f$0`, scope as ColumnScope?, composer as Composer?, changed as Int)
            2 -> AjustesCatalogosKt.`$r8$lambda$63OpDLU_j93lWRLRljVIe0K5kv0`(this.`f$0`, scope as RowScope?, composer as Composer?, changed as Int)
            3 -> AjustesCatalogosKt.`$r8$lambda$iCCYM_ADjsSDx8WfQXueg_1Z_rk`(this.`f$0`, scope as RowScope?, composer as Composer?, changed as Int)
            4 -> AjustesKt.`$r8$lambda$EVbXLcUyFyFspQW5l5MDe70CmN0`(this.`f$0`, scope as FlowRowScope?, composer as Composer?, changed as Int)
            5 -> AjustesKt.`$r8$lambda$Rf1TkxVn4fLkYc4DFdMgfSPDXVI`(this.`f$0`, scope as RowScope?, composer as Composer?, changed as Int)
            6 -> EditorAvatarKt.`$r8$lambda$h4rnLppQ4DZ0Ijr_7f2OU9rmV10`(this.`f$0`, scope as ColumnScope?, composer as Composer?, changed as Int)
            7 -> EstrenosKt.`$r8$lambda$yJGWsDEbuu39pTyDBd7L2UYUrR4`(this.`f$0`, scope as RowScope?, composer as Composer?, changed as Int)
            8 -> MandoTeleKt.`$r8$lambda$8tkbPKdqwUG50PjhXH10pyLc32g`(this.`f$0`, scope as RowScope?, composer as Composer?, changed as Int)
            9 -> SeccionesKt.`$r8$lambda$dfFdY9CFinKkntcZ8ovfCdqgrZ8`(this.`f$0`, scope as FlowRowScope?, composer as Composer?, changed as Int)
            else -> SeccionesKt.`$r8$lambda$dxH4EwWtPxl_PJB3_Mjp0YJN0Bs`(this.`f$0`, scope as RowScope?, composer as Composer?, changed as Int)
        }
    }
}
