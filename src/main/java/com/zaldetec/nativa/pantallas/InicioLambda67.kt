/*
 * Adapts content that takes an App and flags into a two-argument function of Composer and change
 * flags; classId picks one of six content helpers.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.App

class InicioLambda67(val app: App, val flags: Int, val classId: Int) : Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val id = classId
        // Arguments arrive untyped, so the casts fix their order: the Composer comes first, then
        // the Int change flags.
        val composer = p1 as Composer
        val changed = p2 as Int
        return when (id) {
            0 -> inicioFirstAppContent(flags, app, composer, changed)
            1 -> inicioSecondAppContent(flags, app, composer, changed)
            2 -> inicioThirdAppContent(flags, app, composer, changed)
            3 -> inicioFourthAppContent(flags, app, composer, changed)
            4 -> perfilesAppContent(flags, app, composer, changed)
            else -> principalAppContent(flags, app, composer, changed)
        }
    }
}
