/*
 * Runs one of two text content functions with the same captured App, text and state. Which one
 * runs is fixed by the constructor the caller picks.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.ui.App

/** Composable content that captures an app, a text and a state; [classId] picks which lambda runs. */
class AjustesKtExternalSyntheticLambda327 private constructor(
    val classId: Int,
    val app: App,
    val text: String,
    val state: MutableState<*>
) : Function2<Any?, Any?, Any?> {

    /**
     * Putting the App first selects classId 1, which runs telegramTextContent.
     */
    constructor(app: App, s: String, state: MutableState<*>) : this(1, app, s, state)

    override fun invoke(o: Any?, o1: Any?): Any? {
        val i = classId
        val composer = o as Composer
        val intValue = o1 as Int
        return when (i) {
            0 -> ajustesTextContent(app, text, state, composer, intValue)
            else -> telegramTextContent(app, text, state, composer, intValue)
        }
    }

    /**
     * Putting the text first selects classId 0, which runs ajustesTextContent, so swapping the
     * argument order changes the content shown.
     */
    constructor(s: String, app: App, state: MutableState<*>) : this(0, app, s, state)
}
