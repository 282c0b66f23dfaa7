/*
 * Captures a list and an App and, when called with a layout scope, a Composer and an Int, passes
 * them to one of four row-content bodies in FichaKt or EstrenosKt selected by $r8$classId. Ids 0
 * to 2 cast the first argument to FlowRowScope, while any other id casts it to a plain RowScope.
 * The caller must therefore pass the scope type that matches the id.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.App

class `FichaKt$$ExternalSyntheticLambda7` : Function3<Any?, Any?, Any?, Any?> {
    @JvmField
    val `$r8$classId`: Int
    @JvmField
    val `f$0`: List<*>?
    @JvmField
    val `f$1`: App?

    constructor(app: App?, list: List<*>?, classId: Int) {
        // Arguments arrive as (app, list) but are stored as f$0 = list and f$1 = app, which is the
        // order every branch forwards them in.
        `$r8$classId` = classId
        `f$0` = list
        `f$1` = app
    }

    // Runs the lambda body selected by $r8$classId.
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        when (`$r8$classId`) {
            0 -> {
                val scope = p1 as FlowRowScope?
                val composer = p2 as Composer?
                val intValue = p3 as Int
                return FichaKt.`$r8$lambda$VsxFKvnVLkgx_WtqGtCo1BQjYVE`(`f$0`, `f$1`, scope, composer, intValue)
            }
            1 -> {
                val scope = p1 as FlowRowScope?
                val composer = p2 as Composer?
                val intValue = p3 as Int
                return EstrenosKt.`$r8$lambda$rMH_hLC2LjtsG0ruc6COidRYpZM`(`f$0`, `f$1`, scope, composer, intValue)
            }
            2 -> {
                val scope = p1 as FlowRowScope?
                val composer = p2 as Composer?
                val intValue = p3 as Int
                return FichaKt.`$r8$lambda$jUXTXQrWqF7HKHdOPn5VjWjgqkc`(`f$0`, `f$1`, scope, composer, intValue)
            }
            else -> {
                val scope = p1 as RowScope?
                val composer = p2 as Composer?
                val intValue = p3 as Int
                return FichaKt.`$r8$lambda$D2NQ5if4Yr7HI3lUDZ0erS8k__Y`(`f$0`, `f$1`, scope, composer, intValue)
            }
        }
    }
}
