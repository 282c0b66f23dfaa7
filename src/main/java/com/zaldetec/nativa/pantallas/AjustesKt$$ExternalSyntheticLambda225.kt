/*
 * Serves two unrelated no-argument callbacks with one set of slots. With id 0 it carries an
 * Actualizaciones, an App, nine MutableState holders and a Context for an AjustesKt function. With
 * id 1 it carries three FocusRequesters, a CoroutineScope, a Reproductor and seven MutableState
 * holders for a PantallaReproductorKt function. Each constructor fixes the id and decides what the
 * shared Any fields hold. invoke casts those fields back according to the id, so the constructor
 * used and the branch taken must match.
 */
package com.zaldetec.nativa.pantallas

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.zaldetec.nativa.datos.Actualizaciones
import com.zaldetec.nativa.reproductor.PantallaReproductorKt
import com.zaldetec.nativa.reproductor.Reproductor
import com.zaldetec.nativa.ui.App
import kotlin.jvm.functions.Function0
import kotlinx.coroutines.CoroutineScope

class `AjustesKt$$ExternalSyntheticLambda225` : Function0<Any?> {
    // Selects which lambda body invoke() runs.
    @JvmField val `$r8$classId`: Int
    /**
     * Slots f$0, f$1, f$9, f$10 and f$11 are typed Any because their contents depend on the id.
     * For example, f$9 holds a MutableState when the id is 0 and a Reproductor when it is 1.
     */
    @JvmField val `f$0`: Any
    @JvmField val `f$2`: MutableState<*>
    @JvmField val `f$3`: MutableState<*>
    @JvmField val `f$1`: Any
    @JvmField val `f$4`: MutableState<*>
    @JvmField val `f$9`: Any
    @JvmField val `f$10`: Any
    @JvmField val `f$11`: Any
    @JvmField val `f$5`: MutableState<*>
    @JvmField val `f$6`: MutableState<*>
    @JvmField val `f$7`: MutableState<*>
    @JvmField val `f$8`: MutableState<*>

    /**
     * Fills the layout for id 1: f$0 gets the first requester, f$1 the scope, and f$9 to f$11 the
     * Reproductor and the other two requesters. The remaining states fill f$2 to f$8.
     */
    constructor(
        requester: FocusRequester, state: MutableState<*>, state1: MutableState<*>,
        scope: CoroutineScope, state2: MutableState<*>, reproductor: Reproductor, requester1: FocusRequester,
        requester2: FocusRequester, state3: MutableState<*>, state4: MutableState<*>, state5: MutableState<*>,
        state6: MutableState<*>
    ) {
        `$r8$classId` = 1
        `f$0` = requester
        `f$2` = state
        `f$3` = state1
        `f$1` = scope
        `f$4` = state2
        `f$9` = reproductor
        `f$10` = requester1
        `f$11` = requester2
        `f$5` = state3
        `f$6` = state4
        `f$7` = state5
        `f$8` = state6
    }

    /**
     * Each branch casts the Any slots only to the types its own constructor stored, so no cast can
     * fail for objects built through these constructors.
     */
    override fun invoke(): Any? {
        return when (`$r8$classId`) {
            0 -> {
                // In the id 0 layout, f$9 and f$10 hold the eighth and ninth states. They are
                // passed after f$2 to f$8, just before the Context.
                val actualizaciones = `f$0` as Actualizaciones
                val app = `f$1` as App
                val state = `f$9` as MutableState<*>
                val state1 = `f$10` as MutableState<*>
                val context = `f$11` as Context
                AjustesKt.`$r8$lambda$89mA_W3lb8x03I_9_1qS_u1JR40`(actualizaciones, app, `f$2`, `f$3`, `f$4`, `f$5`,
                    `f$6`, `f$7`, `f$8`, state, state1, context)
            }
            else -> {
                // In the id 1 layout, the call interleaves typed and Any slots. The order is
                // requester, f$2, f$3, scope, f$4, Reproductor, the two other requesters, f$5,
                // f$6, then f$7 and f$8.
                val requester = `f$0` as FocusRequester
                val scope = `f$1` as CoroutineScope
                val reproductor = `f$9` as Reproductor
                val requester1 = `f$10` as FocusRequester
                val requester2 = `f$11` as FocusRequester
                val state = `f$7`
                val state1 = `f$8`
                PantallaReproductorKt.`$r8$lambda$KQCWpqs0gHFudegQbt7fhopk8dk`(requester, `f$2`, `f$3`, scope, `f$4`,
                    reproductor, requester1, requester2, `f$5`, `f$6`, state, state1)
            }
        }
    }

    /**
     * Fills the layout for id 0: the Actualizaciones goes to f$0, the App to f$1, the states to
     * f$2 through f$10 and the Context to f$11.
     */
    constructor(
        actualizaciones: Actualizaciones, app: App, state: MutableState<*>,
        state1: MutableState<*>, state2: MutableState<*>, state3: MutableState<*>, state4: MutableState<*>,
        state5: MutableState<*>, state6: MutableState<*>, state7: MutableState<*>, state8: MutableState<*>,
        context: Context
    ) {
        `$r8$classId` = 0
        `f$0` = actualizaciones
        `f$1` = app
        `f$2` = state
        `f$3` = state1
        `f$4` = state2
        `f$5` = state3
        `f$6` = state4
        `f$7` = state5
        `f$8` = state6
        `f$9` = state7
        `f$10` = state8
        `f$11` = context
    }
}
