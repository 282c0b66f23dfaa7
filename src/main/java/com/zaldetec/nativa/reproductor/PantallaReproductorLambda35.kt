/*
 * A zero-argument action that passes a player, a video session and an Android context, along with
 * six mutable states, a coroutine scope and two focus requesters, to loadVideo when classId is 0
 * and to reloadVideo otherwise.
 */
package com.zaldetec.nativa.reproductor

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

class PantallaReproductorLambda35(
    val reproductor: Reproductor,
    val video: SesionVideo,
    val context: Context,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val scope: CoroutineScope,
    val thirdState: MutableState<*>,
    val focusRequester: FocusRequester,
    val otherFocusRequester: FocusRequester,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
    val classId: Int,
) : () -> Any? {
    /**
     * Both calls use the same argument list in field order, so adding a captured value means
     * changing both branches together.
     */
    override fun invoke(): Any? = when (classId) {
        0 -> loadVideo(reproductor, video, context, firstState, secondState, scope, thirdState,
            focusRequester, otherFocusRequester, fourthState, fifthState, sixthState)
        else -> reloadVideo(reproductor, video, context, firstState, secondState, scope, thirdState,
            focusRequester, otherFocusRequester, fourthState, fifthState, sixthState)
    }
}
