/*
 * A zero-argument action that runs one of five operations on a single MutableState, chosen by
 * classId. Any id outside 0 to 3 runs clearState.
 */
package com.zaldetec.nativa.reproductor

import androidx.compose.runtime.MutableState

class PantallaReproductorLambda15(
    val classId: Int,
    val state: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? = when (classId) {
        0 -> toggleState(state)
        1 -> enableState(state)
        2 -> disableState(state)
        3 -> resetState(state)
        else -> clearState(state)
    }
}
