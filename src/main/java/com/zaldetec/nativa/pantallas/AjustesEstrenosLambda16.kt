/*
 * A callable piece of composable content that passes each call, with its composer and int
 * argument, to one of two case functions chosen by classId.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import com.zaldetec.nativa.ui.App

/** Contenido componible que reparte entre los dos casos según [classId]. */
class AjustesEstrenosLambda16(
    private val app: App,
    private val state: MutableIntState,
    private val classId: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, intValue: Int) {
        // Only classId 0 selects case 0; every other value, including negatives, falls through to
        // case 1.
        when (classId) {
            0 -> ajustesLambda16Case0(app, state, composer, intValue)
            else -> ajustesLambda16Case1(app, state, composer, intValue)
        }
    }
}
