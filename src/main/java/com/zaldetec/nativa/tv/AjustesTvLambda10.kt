/*
 * Builds a no-argument action that holds the app, three states and two untyped extra slots. Each
 * public constructor decides what goes into those slots, and invoke casts them back by kind. The
 * first constructor stores a LongArray and a FocusRequester and fixes kind at 3. The second stores
 * a fourth state and a BooleanArray under a kind the caller gives.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.zaldetec.nativa.ui.App

/** Action that forwards to the lambda body selected by [kind]. */
class AjustesTvLambda10 private constructor(
    val kind: Int,
    val app: App,
    val firstState: MutableState<Any?>,
    val secondState: MutableState<Any?>,
    val thirdState: MutableState<Any?>,
    val extraFirst: Any?,
    val extraSecond: Any?,
) : () -> Any? {
    /**
     * Always stores kind 3, which invoke handles in its else branch. That branch reads extraFirst
     * as the LongArray and extraSecond as the FocusRequester.
     */
    constructor(
        app: App,
        values: LongArray,
        firstState: MutableState<Any?>,
        secondState: MutableState<Any?>,
        thirdState: MutableState<Any?>,
        requester: FocusRequester,
    ) : this(3, app, firstState, secondState, thirdState, values, requester)

    /**
     * The caller's kind has to be 0, 1 or 2, because only those branches cast the extras as
     * MutableState and BooleanArray, which is what this constructor stores.
     */
    constructor(
        app: App,
        firstState: MutableState<Any?>,
        secondState: MutableState<Any?>,
        thirdState: MutableState<Any?>,
        fourthState: MutableState<Any?>,
        flags: BooleanArray,
        kind: Int,
    ) : this(kind, app, firstState, secondState, thirdState, fourthState, flags)

    /**
     * The extras are typed Any?, so each branch restores their types. The MutableState casts are
     * unchecked because of the generic argument.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (kind) {
        // Kinds 0, 1 and 2 pass exactly the same arguments in the same order and differ only in
        // the body they call.
        0 -> `$r8$lambda$pPtCqbEUBmwAw328UUgych9laZA`(app, firstState, secondState, thirdState, extraFirst as MutableState<Any?>, extraSecond as BooleanArray)
        1 -> `$r8$lambda$pd22hbNwD_f4Ep16xsSxDZYXnCk`(app, firstState, secondState, thirdState, extraFirst as MutableState<Any?>, extraSecond as BooleanArray)
        2 -> `$r8$lambda$wG_AwDw74SRdlMfjvlX9k3i5a6o`(app, firstState, secondState, thirdState, extraFirst as MutableState<Any?>, extraSecond as BooleanArray)
        else -> `$r8$lambda$9gr4D1zamAy23qrmYq5GKukD0Ec`(app, extraFirst as LongArray, firstState, secondState, thirdState, extraSecond as FocusRequester)
    }
}
