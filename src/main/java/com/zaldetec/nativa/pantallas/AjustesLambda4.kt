/*
 * Captures an App, five string states, a Cuenta and a query so that a no-argument callback can
 * later run one of two account actions, chosen by classId.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.ui.App

class AjustesLambda4(
    private val app: App,
    private val state: MutableState<String>,
    private val state1: MutableState<String>,
    private val state2: MutableState<String>,
    private val state3: MutableState<String>,
    private val cuenta: Cuenta,
    private val query: String,
    private val state4: MutableState<String>,
    private val classId: Int
) : Function0<Unit> {
    override operator fun invoke() {
        // Both branches receive the same eight arguments in the same order; only classId 0 selects
        // ajustesAccionA, and every other value selects ajustesAccionB.
        when (classId) {
            0 -> ajustesAccionA(app, state, state1, state2, state3, cuenta, query, state4)
            
            else -> ajustesAccionB(app, state, state1, state2, state3, cuenta, query, state4)
            
        }
    }
}
