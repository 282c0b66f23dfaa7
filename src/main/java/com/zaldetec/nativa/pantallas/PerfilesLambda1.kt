/*
 * Bundles two flags, four states, an App, a Capa and a callback into a no-argument function; each
 * call hands all of them to the A function when kind is 0 and to the B function for any other
 * kind.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa
import kotlin.jvm.internal.Ref

class PerfilesLambda1(
    val flagA: Ref.BooleanRef,
    val app: App,
    val stateA: MutableState<*>,
    val stateB: MutableState<*>,
    val stateC: MutableState<*>,
    val stateD: MutableState<*>,
    val flagB: Ref.BooleanRef,
    val capa: Capa,
    val onDone: () -> Any?,
    val kind: Int
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> perfilesLambda1A(stateA, stateB, stateC, flagA, app, stateD, flagB, capa, onDone)
        else -> perfilesLambda1B(stateA, stateB, stateC, flagA, app, stateD, flagB, capa, onDone)
    }
}
