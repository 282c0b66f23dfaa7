/*
 * One class carries two unrelated callbacks over six shared fields: a composable scroll content
 * block and a pointer drag handler. The public constructor used decides classId, and classId
 * decides how invoke reads scrollOrNode and appOrState. These fields must only be cast the way the
 * matching branch casts them.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.SuspendingPointerInputModifierNodeImpl

import com.zaldetec.nativa.ui.App

/**
 * Either scrollable settings content (classId 0) or a pointer drag handler (classId 1);
 * the untyped fields hold different types depending on [classId].
 */
class AjustesKtExternalSyntheticLambda302 private constructor(
    val classId: Int,
    val scrollOrNode: Any?,
    val state: MutableState<*>,
    val state1: MutableState<*>,
    val appOrState: Any?,
    val value: Float
) : Function2<Any?, Any?, Any?> {

    /**
     * Drag form sets classId 1, stores the pointer node in scrollOrNode and puts state2 in
     * appOrState.
     */
    constructor(
        f: Float,
        state: MutableState<*>,
        state1: MutableState<*>,
        state2: MutableState<*>,
        impl: SuspendingPointerInputModifierNodeImpl
    ) : this(1, impl, state, state1, state2, f)

    override fun invoke(o: Any?, o1: Any?): Any? {
        when (classId) {
            0 -> {
                val scrollState = scrollOrNode as ScrollState
                val app = appOrState as App
                val composer = o as Composer
                val intValue = o1 as Int
                return ajustesScrollContent(scrollState, state, state1, app, value, composer, intValue)
            }
            else -> {
                val impl = scrollOrNode as SuspendingPointerInputModifierNodeImpl
                // In this branch appOrState holds a MutableState, not an App, and onMandoDrag
                // receives the fields in its own order, with value second.
                val state2 = appOrState as MutableState<*>
                val change = o as PointerInputChange
                val floatValue = o1 as Float
                return onMandoDrag(state, value, impl, state1, state2, change, floatValue)
            }
        }
    }

    /**
     * Scroll form sets classId 0; its state1 and state2 land in the fields named state and state1.
     */
    constructor(
        scrollState: ScrollState,
        state1: MutableState<*>,
        state2: MutableState<*>,
        app: App,
        f: Float
    ) : this(0, scrollState, state1, state2, app, f)
}
