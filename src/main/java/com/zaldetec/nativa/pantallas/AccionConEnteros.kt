package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState

/** Action that captures four ints and a state; [classId] picks which body runs. */
class AccionConEnteros(
    private val first: Int,
    private val second: Int,
    private val third: Int,
    private val fourth: Int,
    private val state: MutableState<*>,
    private val classId: Int,
) : Function0<Any> {

    /**
     * Both bodies receive the four ints in stored order. Any classId other than 0 decreases.
     */
    override fun invoke(): Any =
        when (classId) {
            0 -> alAumentarValor(first, second, third, fourth, state)

            else -> alDisminuirValor(first, second, third, fourth, state)
        }
}
