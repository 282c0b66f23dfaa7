/*
 * A zero-argument action that passes a focus requester, six mutable states, a coroutine scope, a
 * player and two more focus requesters to one of three menu openers. It opens the audio menu for
 * classId 0, the subtitle menu for 1 and the quality menu for any other id.
 */
package com.zaldetec.nativa.reproductor

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

class PantallaReproductorLambda48(
    val focusRequester: FocusRequester,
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
     * All three calls share one argument list in field order, so classId alone separates the
     * menus, and any negative id or id above 1 opens the quality menu.
     */
    override fun invoke(): Any? = when (classId) {
        0 -> openAudioMenu(focusRequester, firstState, secondState, scope, thirdState, reproductor,
            secondFocusRequester, thirdFocusRequester, fourthState, fifthState, sixthState)
        1 -> openSubtitleMenu(focusRequester, firstState, secondState, scope, thirdState, reproductor,
            secondFocusRequester, thirdFocusRequester, fourthState, fifthState, sixthState)
        else -> openQualityMenu(focusRequester, firstState, secondState, scope, thirdState, reproductor,
            secondFocusRequester, thirdFocusRequester, fourthState, fifthState, sixthState)
    }
}
