/*
 * Holds either of two capture layouts behind one (Int) -> Any? callable, and the public
 * constructor chosen sets classId. Layout 0 carries the app, two object references and three
 * read-only states. Layout 1 carries a DirectoAbierto, a Reproductor and four mutable states. Both
 * layouts share the coroutine scope. invoke casts the loosely typed fields back to the types of
 * the active layout and appends its integer argument.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.zaldetec.nativa.reproductor.Reproductor
import com.zaldetec.nativa.ui.App

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

class PantallaTvKtExternalSyntheticLambda51 private constructor(
    // Picks which lambda body this instance runs.
    private val classId: Int,
    private val first: Any?,
    private val scope: CoroutineScope,
    private val second: Any?,
    private val third: Any?,
    private val state: State<*>,
    private val state1: State<*>,
    private val state2: State<*>,
) : (Int) -> Any? {
    /**
     * Selector 1: abierto goes to first, reproductor to second and state to third, which shifts
     * state1 to state3 into the three State fields.
     */
    constructor(
        abierto: DirectoAbierto,
        scope: CoroutineScope,
        reproductor: Reproductor,
        state: MutableState<*>,
        state1: MutableState<*>,
        state2: MutableState<*>,
        state3: MutableState<*>,
    ) : this(1, abierto, scope, reproductor, state, state1, state2, state3)

    /**
     * Selector 0: app goes to first and the two references to second and third, while the states
     * keep their positions.
     */
    constructor(
        app: App,
        ref: Ref.ObjectRef<*>,
        ref1: Ref.ObjectRef<*>,
        scope: CoroutineScope,
        state: State<*>,
        state1: State<*>,
        state2: State<*>,
    ) : this(0, app, scope, ref, ref1, state, state1, state2)

    override fun invoke(p1: Int): Any? {
        return when (classId) {
            0 -> lambda_22i6qxN_i3G2nAqlw0lsT0oMVAQ(
                first as App, second as Ref.ObjectRef<*>, third as Ref.ObjectRef<*>, scope, state, state1, state2, p1
            )
            else -> lambda_wLgvHiNSvIAO4M_EQdnzD8XTIe0(
                first as DirectoAbierto,
                scope,
                second as Reproductor,
                third as MutableState<*>,
                state as MutableState<*>,
                state1 as MutableState<*>,
                state2 as MutableState<*>,
                p1,
            )
        }
    }
}
