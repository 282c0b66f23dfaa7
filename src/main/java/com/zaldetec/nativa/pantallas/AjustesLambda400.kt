/*
 * Wraps an App, a string state and a query as a no-argument action that runs one of two text
 * actions, selected by classId.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.App

class AjustesLambda400(
    private val app: App,
    private val query: String,
    private val state: MutableState<String>,
    private val classId: Int
) : Function0<Unit> {
    override operator fun invoke() {
        // Both calls pass state before query, the reverse of the field order.
        when (classId) {
            0 -> ajustesTextActionA(app, state, query)
            
            else -> ajustesTelegramActionA(app, state, query)
            
        }
    }
}
