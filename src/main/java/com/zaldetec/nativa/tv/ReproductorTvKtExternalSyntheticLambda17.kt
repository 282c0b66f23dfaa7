/*
 * Builds a no-argument callback that captures an App, a DirectoAbierto, three mutable states, a
 * focus requester and a coroutine scope, all fixed at construction. Invoking it passes the seven
 * values, in field order, to one of two ReproductorTvKt functions and returns that function's
 * result.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.CoroutineScope

class `ReproductorTvKt$$ExternalSyntheticLambda17`(
    app: App,
    abierto: DirectoAbierto,
    state: MutableState<*>,
    state1: MutableState<*>,
    state2: MutableState<*>,
    requester: FocusRequester,
    scope: CoroutineScope,
    i: Int
) : Function0<Any?> {
    // Selects which lambda body this instance runs.
    @JvmField val `$r8$classId`: Int = i
    @JvmField val `f$0`: App = app
    @JvmField val `f$1`: DirectoAbierto = abierto
    @JvmField val `f$2`: MutableState<*> = state
    @JvmField val `f$3`: MutableState<*> = state1
    @JvmField val `f$4`: MutableState<*> = state2
    @JvmField val `f$5`: FocusRequester = requester
    @JvmField val `f$6`: CoroutineScope = scope

    override fun invoke(): Any? {
        // Selector 0 runs the first function; every other value, not just 1, runs the second.
        return when (`$r8$classId`) {
            0 -> ReproductorTvKt.`$r8$lambda$f5gwKy7fL1F3LQoOBzqrsIjhD4s`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`)
            else -> ReproductorTvKt.`$r8$lambda$tyA_WT9EA6y9zR0brtL0VQ8PLy4`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`)
        }
    }
}
