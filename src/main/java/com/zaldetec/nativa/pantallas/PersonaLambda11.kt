/*
 * Bundles three composable row contents into one three-argument function object: invoke casts the
 * scope, composer and change flags it receives and forwards them, with the shared state, to the
 * content that classId selects.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

class PersonaLambda11(
    private val classId: Int,
    private val state: MutableState<*>
) : Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(alcance: Any?, composer: Any?, cambios: Any?): Any? {
        // Only classId 1 expects a FlowRowScope; 0 and every other value expect a RowScope, so
        // passing the wrong scope kind makes the cast throw.
        when (classId) {
            0 -> return contenidoFilaPersona(state,
                alcance as RowScope, composer as Composer?, cambios as Int)
            1 -> return contenidoFlowAjustes(state,
                alcance as FlowRowScope, composer as Composer?, cambios as Int)
            else -> return contenidoFilaTelegram(
                state, alcance as RowScope, composer as Composer?,
                cambios as Int)
        }
    }
}
