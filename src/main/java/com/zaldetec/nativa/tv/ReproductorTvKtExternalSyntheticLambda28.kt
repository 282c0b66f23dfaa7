/*
 * Builds a no-argument callback that carries ten captured values and, on invoke, passes them to
 * one of two functions: one in ReproductorTvKt and one in the PantallaDirecto nested class. Each
 * constructor fixes its own selector, so the constructor used decides which function runs. The
 * second slot is typed Any? because it holds an App in one case and a Ref.FloatRef in the other,
 * and invoke casts it back before the call.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.zaldetec.nativa.ui.App
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

class `ReproductorTvKt$$ExternalSyntheticLambda28` : Function0<Any?> {
    // Selects which lambda body this instance runs.
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: DirectoAbierto
    // Holds the App for body 0 and the Ref.FloatRef for body 1.
    @JvmField val `f$1`: Any?
    @JvmField val `f$2`: CoroutineScope
    @JvmField val `f$3`: MutableState<*>
    @JvmField val `f$4`: MutableState<*>
    @JvmField val `f$5`: MutableState<*>
    @JvmField val `f$6`: MutableState<*>
    @JvmField val `f$7`: MutableState<*>
    @JvmField val `f$8`: FocusRequester
    @JvmField val `f$9`: FocusRequester

    /**
     * Sets selector 0, which pairs the App in the shared slot with the ReproductorTvKt function.
     */
    constructor(
        abierto: DirectoAbierto,
        app: App,
        scope: CoroutineScope,
        state: MutableState<*>,
        state1: MutableState<*>,
        state2: MutableState<*>,
        state3: MutableState<*>,
        state4: MutableState<*>,
        requester: FocusRequester,
        requester1: FocusRequester
    ) {
        `$r8$classId` = 0
        `f$0` = abierto
        `f$1` = app
        `f$2` = scope
        `f$3` = state
        `f$4` = state1
        `f$5` = state2
        `f$6` = state3
        `f$7` = state4
        `f$8` = requester
        `f$9` = requester1
    }

    /**
     * Sets selector 1, so the shared slot holds a Ref.FloatRef. The fields are assigned in a
     * different order, but each value ends up in the same field position as in the first
     * constructor.
     */
    constructor(
        ref: Ref.FloatRef,
        abierto: DirectoAbierto,
        scope: CoroutineScope,
        state: MutableState<*>,
        state1: MutableState<*>,
        state2: MutableState<*>,
        state3: MutableState<*>,
        state4: MutableState<*>,
        requester: FocusRequester,
        requester1: FocusRequester
    ) {
        `$r8$classId` = 1
        `f$1` = ref
        `f$0` = abierto
        `f$2` = scope
        `f$3` = state
        `f$4` = state1
        `f$5` = state2
        `f$6` = state3
        `f$7` = state4
        `f$8` = requester
        `f$9` = requester1
    }

    override fun invoke(): Any? {
        return when (`$r8$classId`) {
            // The casts work only because each constructor sets the selector and the type of the
            // shared slot together. In the other branch, the FloatRef comes first in the argument
            // list, ahead of the DirectoAbierto.
            0 -> ReproductorTvKt.`$r8$lambda$kAm0gGCBVpV8RxkXagz19p_r9nA`(`f$0`, `f$1` as App, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`)
            else -> `ReproductorTvKt$PantallaDirecto$12$1`.`$r8$lambda$COnPuK3iL2xT32_TDXy2lZZ2q2U`(`f$1` as Ref.FloatRef, `f$0`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`)
        }
    }
}
