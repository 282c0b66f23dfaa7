/*
 * A zero-argument action that forwards a player, five mutable states, a coroutine scope and two
 * focus requesters to openMenu or closeMenu. The two constructors take the same kinds of values in
 * different parameter orders and differ only in the classId they set, so the constructor chosen
 * decides which function invoke calls. Values are matched to fields by name, and invoke passes
 * them in one fixed order that matches neither constructor's parameter list.
 */
package com.zaldetec.nativa.reproductor

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

class PantallaReproductorLambda19 : () -> Any? {
    val classId: Int
    val firstState: MutableState<*>
    val reproductor: Reproductor
    val secondState: MutableState<*>
    val thirdState: MutableState<*>
    val scope: CoroutineScope
    val fourthState: MutableState<*>
    val focusRequester: FocusRequester
    val otherFocusRequester: FocusRequester
    val fifthState: MutableState<*>

    /**
     * Sets classId 0 for openMenu. Here the player is the second parameter, and fourthState comes
     * before the focus requesters, although openMenu receives it after them.
     */
    constructor(
        firstState: MutableState<*>,
        reproductor: Reproductor,
        secondState: MutableState<*>,
        thirdState: MutableState<*>,
        scope: CoroutineScope,
        fourthState: MutableState<*>,
        focusRequester: FocusRequester,
        otherFocusRequester: FocusRequester,
        fifthState: MutableState<*>,
    ) {
        classId = 0
        this.firstState = firstState
        this.reproductor = reproductor
        this.secondState = secondState
        this.thirdState = thirdState
        this.scope = scope
        this.fourthState = fourthState
        this.focusRequester = focusRequester
        this.otherFocusRequester = otherFocusRequester
        this.fifthState = fifthState
    }

    /**
     * Sets classId 1 for closeMenu. The player comes first, and scope comes before thirdState,
     * which is not the order the other constructor uses.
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
    ) {
        classId = 1
        this.reproductor = reproductor
        this.firstState = firstState
        this.secondState = secondState
        this.scope = scope
        this.thirdState = thirdState
        this.focusRequester = focusRequester
        this.otherFocusRequester = otherFocusRequester
        this.fourthState = fourthState
        this.fifthState = fifthState
    }

    /**
     * Only id 0 opens the menu. Because the constructors set only 0 or 1, the else branch is
     * reached only through the second constructor.
     */
    override fun invoke(): Any? = when (classId) {
        0 -> openMenu(firstState, secondState, scope, thirdState, reproductor, focusRequester, otherFocusRequester, fourthState, fifthState)
        else -> closeMenu(firstState, secondState, scope, thirdState, reproductor, focusRequester, otherFocusRequester, fourthState, fifthState)
    }
}
