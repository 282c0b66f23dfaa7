/*
 * Captures an App, a title, a content function and two Int values. When invoked with a Composer
 * and change flags, it forwards them all to one of two titled-content helpers.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.App

class InicioLambda79(
    val app: App,
    val title: String,
    val content: Function2<*, *, *>,
    val flags: Int,
    val defaults: Int,
    val classId: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (classId) {
            // Only id 0 takes the first helper; every other id takes the second.
            0 -> {
                val composer = p1 as Composer
                val changed = p2 as Int
                inicioTitledContent(app, title, content, flags, defaults, composer, changed)
            }
            else -> {
                val composer = p1 as Composer
                val changed = p2 as Int
                inicioSecondTitledContent(app, title, content, flags, defaults, composer, changed)
            }
        }
    }
}
