/*
 * Holds an app, three strings and two ints. On invoke it forwards them, with the caller's Composer
 * and Int, to one of three composable calls picked by classId, and every target gets the same
 * eight arguments in the same order.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.App

// Despacha a la recomposición elegida por classId.
class FichaLambda47(
    app: App,
    s: String,
    s1: String,
    s2: String,
    i: Int,
    i1: Int,
    i2: Int
) : (Any?, Any?) -> Any? {
    /**
     * Set from the last constructor parameter: 0 and 1 have their own call and any other value
     * uses fichaInfoExtra. For example, FichaLambda47(app, "a", "b", "c", 5, 0, 1) calls
     * fichaInfoSecundaria(app, "a", "b", "c", 5, 0, composer, int).
     */
    val classId: Int = i2
    val app: App = app
    val title: String = s
    val subtitle: String = s1
    val extra: String = s2
    val flags: Int = i
    val defaults: Int = i1

    override fun invoke(o: Any?, o1: Any?): Any? {
        return when (classId) {
            0 -> {
                val composer = o as Composer
                val intValue = o1 as Int
                fichaInfoPrincipal(app, title, subtitle, extra, flags, defaults, composer, intValue)
            }
            1 -> {
                val composer = o as Composer
                val intValue = o1 as Int
                fichaInfoSecundaria(app, title, subtitle, extra, flags, defaults, composer, intValue)
            }
            else -> {
                val composer = o as Composer
                val intValue = o1 as Int
                fichaInfoExtra(app, title, subtitle, extra, flags, defaults, composer, intValue)
            }
        }
    }
}
