/*
 * An action with no arguments that passes app and state to one of four case functions chosen by
 * classId.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableIntState
import com.zaldetec.nativa.ui.App

/** Acción sin argumentos que reparte entre los cuatro casos según [classId]. */
class AjustesEstrenosLambda9(
    private val app: App,
    private val state: MutableIntState,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        // Values 0, 1 and 2 each map to their own case; any other value, such as 7 or -1, runs
        // case 3.
        when (classId) {
            0 -> ajustesLambda9Case0(app, state)
            1 -> ajustesLambda9Case1(app, state)
            2 -> ajustesLambda9Case2(app, state)
            else -> ajustesLambda9Case3(app, state)
        }
    }
}
