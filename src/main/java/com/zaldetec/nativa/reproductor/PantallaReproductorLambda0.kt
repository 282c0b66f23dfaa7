/*
 * A one-argument callback whose classId is set when it is built and picks the handler that invoke
 * forwards to. The stored values and the argument are cast to that handler's types, so a mismatch
 * fails only when invoke runs.
 */
package com.zaldetec.nativa.reproductor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

class PantallaReproductorLambda0 : (Any?) -> Any? {
    val classId: Int
    val state: State<*>
    val captured: Any

    /**
     * Always sets classId 3, so invoke selects a video. Both states are stored, and the second one
     * is kept in captured.
     */
    constructor(state: MutableState<*>, otherState: MutableState<*>) {
        classId = 3
        this.state = state
        captured = otherState
    }

    /**
     * Any id outside 0 to 3, negatives included, reaches the focus-with-action branch. Every id
     * except 1 and 2 casts state to MutableState, so a read-only State is usable only with those
     * two.
     */
    constructor(captured: Any, state: State<*>, classId: Int) {
        this.classId = classId
        this.captured = captured
        this.state = state
    }

    override fun invoke(argument: Any?): Any? = when (classId) {
        0 -> handleFocusWithCallback(captured as Function1<*, *>, state as MutableState<*>, argument as FocusState)
        1 -> BarraTapHandler.onTap(captured as PointerInputScope, state, argument as Offset)
        2 -> PulsableTapHandler.onTap(captured as Toque, state, argument as Offset)
        3 -> selectVideo(state as MutableState<*>, captured as MutableState<*>, argument as SesionVideo)
        else -> handleFocusWithAction(captured as Function0<*>, state as MutableState<*>, argument as FocusState)
    }
}
