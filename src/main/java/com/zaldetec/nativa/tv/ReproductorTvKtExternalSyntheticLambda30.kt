/*
 * Builds a one-argument callback that captures a DirectoAbierto, a coroutine scope, five mutable
 * states and two focus requesters. On each call it casts its argument to Int and passes it after
 * those nine values to one of two ReproductorTvKt functions.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

class `ReproductorTvKt$$ExternalSyntheticLambda30`(
    abierto: DirectoAbierto,
    scope: CoroutineScope,
    state: MutableState<*>,
    state1: MutableState<*>,
    state2: MutableState<*>,
    state3: MutableState<*>,
    state4: MutableState<*>,
    requester: FocusRequester,
    requester1: FocusRequester,
    i: Int
) : Function1<Any?, Any?> {
    // Selects which lambda body this instance runs.
    @JvmField val `$r8$classId`: Int = i
    @JvmField val `f$0`: DirectoAbierto = abierto
    @JvmField val `f$1`: CoroutineScope = scope
    @JvmField val `f$2`: MutableState<*> = state
    @JvmField val `f$3`: MutableState<*> = state1
    @JvmField val `f$4`: MutableState<*> = state2
    @JvmField val `f$5`: MutableState<*> = state3
    @JvmField val `f$6`: MutableState<*> = state4
    @JvmField val `f$7`: FocusRequester = requester
    @JvmField val `f$8`: FocusRequester = requester1

    override fun invoke(o: Any?): Any? {
        // An argument that is not an Int, including null, makes this cast throw before either
        // function runs.
        val intValue = o as Int
        return when (`$r8$classId`) {
            // Selector 0 picks this function, and any other value picks the one below it.
            0 -> ReproductorTvKt.`$r8$lambda$0d74iocQGQmBrHteD8PqXUAiXIs`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, intValue)
            else -> ReproductorTvKt.`$r8$lambda$iD_uv6JgqMpQ1B6zJtD4KO_L4aw`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, intValue)
        }
    }
}
