/*
 * Captures an App, four MutableStates, a Cuenta, a flag and an action for use as row content. On
 * invoke it casts the received arguments to RowScope, Composer and Int, and fails with
 * ClassCastException if they are of other types.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.ui.App

// Forwards the captured values and the row scope to the composable body in AjustesKt.
class AjustesLambda282(
    val app: App,
    val stateA: MutableState<*>,
    val stateB: MutableState<*>,
    val stateC: MutableState<*>,
    val stateD: MutableState<*>,
    val cuenta: Cuenta,
    val flag: Boolean,
    val action: Function0<*>
) : (Any?, Any?, Any?) -> Any? {

    /**
     * The body takes cuenta, flag and action before the four states, so its argument order differs
     * from the constructor's.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? =
        AjustesKt.r8Lambda_YgOo4_Su_hlLOz9qoQLk_6ASkxY(
            app,
            cuenta,
            flag,
            action,
            stateA,
            stateB,
            stateC,
            stateD,
            p1 as RowScope,
            p2 as Composer,
            p3 as Int
        )
}
