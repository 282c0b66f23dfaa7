/*
 * Captures an App, a text, a change callback and flags, and acts as a function of Composer and
 * change flags that forwards to one of two text-change helpers.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.App

class InicioLambda88(
    val app: App,
    val text: String,
    val onChange: Function1<*, *>,
    val flags: Int,
    val classId: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (classId) {
            // Id 0 takes the first helper; any other id takes the second.
            0 -> {
                val composer = p1 as Composer
                val changed = p2 as Int
                inicioTextChangeContent(app, text, onChange, flags, composer, changed)
            }
            else -> {
                val composer = p1 as Composer
                val changed = p2 as Int
                inicioSecondTextChangeContent(app, text, onChange, flags, composer, changed)
            }
        }
    }
}
