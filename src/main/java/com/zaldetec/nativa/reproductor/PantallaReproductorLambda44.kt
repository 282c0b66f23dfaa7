/*
 * A zero-argument action that hands a focus requester, an action, six mutable states, a coroutine
 * scope, a player and two more focus requesters to openWithFocus for classId 0 and to
 * closeWithFocus otherwise.
 */
package com.zaldetec.nativa.reproductor

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

class PantallaReproductorLambda44(
    val focusRequester: FocusRequester,
    val action: Function0<*>,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val scope: CoroutineScope,
    val thirdState: MutableState<*>,
    val reproductor: Reproductor,
    val secondFocusRequester: FocusRequester,
    val thirdFocusRequester: FocusRequester,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
    val classId: Int,
) : () -> Any? {
    /**
     * Both branches pass every field except classId in declaration order, so the field list
     * mirrors the handler signature.
     */
    override fun invoke(): Any? = when (classId) {
        0 -> openWithFocus(focusRequester, action, firstState, secondState, scope, thirdState, reproductor,
            secondFocusRequester, thirdFocusRequester, fourthState, fifthState, sixthState)
        else -> closeWithFocus(focusRequester, action, firstState, secondState, scope, thirdState, reproductor,
            secondFocusRequester, thirdFocusRequester, fourthState, fifthState, sixthState)
    }
}
