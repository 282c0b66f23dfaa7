package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

// Contenido compartido de FlowRow: classId elige cuál de los dos cuerpos se compone.
class AjustesLambda26(
    val list: List<*>,
    val f: Float,
    val state: MutableState<*>,
    val classId: Int,
) : Function3<FlowRowScope, Composer, Int, Unit> {
    /**
     * Any classId other than 0 composes the alternate body; list, f, state and the FlowRow scope
     * pass through unchanged.
     */
    override fun invoke(flowRowScope: FlowRowScope, composer: Composer, i: Int): Unit = when (classId) {
        0 -> ajustesFilaFlexible(list, f, state, flowRowScope, composer, i)
        else -> ajustesFilaFlexibleAlterna(list, f, state, flowRowScope, composer, i)
    }
}
