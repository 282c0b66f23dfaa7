/*
 * A one-argument callback with three setups: a chosen external subtitle (id 0), a required Double
 * value (id 1) or an optional Double value (id 2). Each setup goes with a player, a coroutine
 * scope and several mutable states to its own handler. Each constructor fixes its own classId and
 * fills the three untyped extra slots differently, and invoke casts those slots back by classId.
 */
package com.zaldetec.nativa.reproductor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

class PantallaReproductorLambda28 : (Any?) -> Any? {
    val classId: Int
    val firstState: MutableState<*>
    val secondState: MutableState<*>
    val thirdState: MutableState<*>
    val scope: CoroutineScope
    val fourthState: MutableState<*>
    val reproductor: Reproductor
    /**
     * For id 0 these slots hold the video, the text and a sixth state. For id 1 they hold the
     * other focus requester, a read-only State and the first focus requester. For id 2 they hold
     * the two focus requesters and then a sixth state.
     */
    val firstExtra: Any
    val secondExtra: Any
    val fifthState: MutableState<*>
    val thirdExtra: Any

    /**
     * Builds id 2, storing the focus requesters in firstExtra and secondExtra in that order, which
     * is the order the else branch reads them back.
     */
    constructor(
        reproductor: Reproductor,
        firstState: MutableState<*>,
        secondState: MutableState<*>,
        scope: CoroutineScope,
        thirdState: MutableState<*>,
        focusRequester: FocusRequester,
        otherFocusRequester: FocusRequester,
        fourthState: MutableState<*>,
        fifthState: MutableState<*>,
        sixthState: MutableState<*>,
    ) {
        classId = 2
        this.firstState = firstState
        this.secondState = secondState
        this.thirdState = thirdState
        this.scope = scope
        this.fourthState = fourthState
        this.reproductor = reproductor
        firstExtra = focusRequester
        secondExtra = otherFocusRequester
        this.fifthState = fifthState
        thirdExtra = sixthState
    }

    /**
     * Builds id 1. Its only signature difference from the id 2 constructor is the last parameter,
     * State rather than MutableState. Because MutableState is the more specific type, an argument
     * statically typed as MutableState selects the id 2 constructor instead.
     */
    constructor(
        reproductor: Reproductor,
        firstState: MutableState<*>,
        secondState: MutableState<*>,
        scope: CoroutineScope,
        thirdState: MutableState<*>,
        focusRequester: FocusRequester,
        otherFocusRequester: FocusRequester,
        fourthState: MutableState<*>,
        fifthState: MutableState<*>,
        valueState: State<*>,
    ) {
        classId = 1
        this.reproductor = reproductor
        this.firstState = firstState
        this.secondState = secondState
        this.scope = scope
        this.thirdState = thirdState
        thirdExtra = focusRequester
        firstExtra = otherFocusRequester
        this.fourthState = fourthState
        this.fifthState = fifthState
        secondExtra = valueState
    }

    /**
     * Builds id 0. The text and the video are stored in secondExtra and firstExtra, which is the
     * reverse of their parameter order.
     */
    constructor(
        reproductor: Reproductor,
        text: String,
        video: SesionVideo,
        firstState: MutableState<*>,
        secondState: MutableState<*>,
        thirdState: MutableState<*>,
        fourthState: MutableState<*>,
        scope: CoroutineScope,
        fifthState: MutableState<*>,
        sixthState: MutableState<*>,
    ) {
        classId = 0
        this.firstState = firstState
        this.scope = scope
        this.secondState = secondState
        this.thirdState = thirdState
        this.reproductor = reproductor
        this.fourthState = fourthState
        firstExtra = video
        secondExtra = text
        this.fifthState = fifthState
        thirdExtra = sixthState
    }

    /**
     * The argument type depends on the case: a SubFuera for 0, a non-null Double for 1 (a null
     * fails the cast) and a possibly null Double for any other id.
     */
    override fun invoke(argument: Any?): Any? = when (classId) {
        0 -> {
            val video = firstExtra as SesionVideo
            val text = secondExtra as String
            val state = thirdExtra as MutableState<*>
            val fuera = argument as SubFuera
            selectExternalSubtitle(firstState, scope, secondState, thirdState, reproductor, fourthState,
                video, text, fifthState, state, fuera)
        }
        1 -> {
            val focusRequester = thirdExtra as FocusRequester
            val otherFocusRequester = firstExtra as FocusRequester
            val state = secondExtra as State<*>
            val doubleValue = argument as Double
            applyValue(reproductor, firstState, secondState, scope, thirdState,
                focusRequester, otherFocusRequester, fourthState, fifthState, state, doubleValue)
        }
        else -> {
            val focusRequester = firstExtra as FocusRequester
            val otherFocusRequester = secondExtra as FocusRequester
            val state = thirdExtra as MutableState<*>
            val value = argument as Double?
            applyOptionalValue(firstState, secondState, thirdState, scope, fourthState, reproductor,
                focusRequester, otherFocusRequester, fifthState, state, value)
        }
    }
}
