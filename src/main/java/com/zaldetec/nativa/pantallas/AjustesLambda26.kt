/*
 * Defines two function types for screen content and actions. The first stores an App, an action
 * and three states, and on a no-argument call forwards them to one of three bodies in AjustesKt or
 * PerfilesKt. The second composes FlowRow content from a list, a Float and a state.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.App
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer

// One class holds three captured lambdas; classId selects which body runs.
class AjustesLambda26 : () -> Any? {
    val classId: Int
    val app: App
    val stateA: MutableState<*>
    val stateB: MutableState<*>
    val stateC: MutableState<*>
    val action: Function0<*>

    /**
     * classId comes last; 0 selects the AjustesKt body, while 1 and any other value select the two
     * PerfilesKt bodies.
     */
    constructor(app: App, action: Function0<*>, stateA: MutableState<*>, stateB: MutableState<*>, stateC: MutableState<*>, classId: Int) {
        this.classId = classId
        this.app = app
        this.stateA = stateA
        this.stateB = stateB
        this.stateC = stateC
        this.action = action
    }

    /**
     * Fixes classId 0 and maps the confirmation flag to stateA, the message to stateB and error to
     * stateC, so the body receives them back in that order.
     */
    constructor(estadoMostrarConfirmacion: MutableState<*>, mensajeConfirmacion: MutableState<*>, vm: App, onBorrar: Function0<*>, error: MutableState<*>) : this(vm, onBorrar, estadoMostrarConfirmacion, mensajeConfirmacion, error, 0)

    override fun invoke(): Any? =
        when (classId) {
            // Every body receives the same arguments in the order stateA, stateB, app, action,
            // stateC.
            0 -> AjustesKt.r8Lambda_M0YKxNt8yMLkka_ZnZcN6mv5ICU(stateA, stateB, app, action, stateC)
            1 -> PerfilesKt.r8Lambda_euR9suQ0eMcd96P7EVW4ZG9g_Lc(stateA, stateB, app, action, stateC)
            else -> PerfilesKt.r8Lambda__Z_zi7PNBM5FttjRHqpm7ze70a0(stateA, stateB, app, action, stateC)
        }
}

// Contenido compartido de FlowRow: classId elige cuál de los dos cuerpos se compone.
class AjustesLambda26(
    val list: List<*>,
    val f: Float,
    val state: MutableState<*>,
    val classId: Int,
) : Function3<FlowRowScope, Composer, Int, Unit> {
    /**
     * classId 0 composes ajustesFilaFlexible and any other value composes
     * ajustesFilaFlexibleAlterna, both with the same list, Float and state.
     */
    override fun invoke(flowRowScope: FlowRowScope, composer: Composer, i: Int): Unit = when (classId) {
        0 -> ajustesFilaFlexible(list, f, state, flowRowScope, composer, i)
        else -> ajustesFilaFlexibleAlterna(list, f, state, flowRowScope, composer, i)
    }
}
