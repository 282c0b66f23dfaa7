/*
 * A zero-argument action that stores two untyped values whose meaning depends on classId. For 0
 * they are two mutable states, for 1 they are the drag-end handler's pair of states, and for any
 * other id they are a callback and a string passed to selectOption.
 */
package com.zaldetec.nativa.reproductor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class PantallaReproductorLambda23(
    val classId: Int,
    val first: Any,
    val second: Any,
) : () -> Any? {
    override fun invoke(): Any? = when (classId) {
        0 -> updateStates(first as MutableState<*>, second as MutableState<*>)
        1 -> BarraDragHandler.onDragEnd(first as MutableState<*>, second as State<*>)
        else -> {
            val callback = first as Function1<*, *>
            selectOption(second as String, callback)
        }
    }
}
