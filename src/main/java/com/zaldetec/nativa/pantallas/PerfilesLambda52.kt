/*
 * Wraps an App, a profile and a state as a RowScope content function whose calls go to the A
 * function for kind 0 and to the B function for any other kind.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.datos.Perfil
import com.zaldetec.nativa.ui.App

class PerfilesLambda52(
    val app: App,
    val perfil: Perfil,
    val state: MutableState<*>,
    val kind: Int
) : (RowScope, Composer, Int) -> Any? {
    override fun invoke(bloque: RowScope, composer: Composer, changed: Int): Any? = when (kind) {
        0 -> perfilesLambda52A(app, perfil, state, bloque, composer, changed)
        else -> perfilesLambda52B(app, perfil, state, bloque, composer, changed)
    }
}
