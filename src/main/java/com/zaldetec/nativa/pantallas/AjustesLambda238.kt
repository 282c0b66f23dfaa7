/*
 * Captures an App, a Cuenta and six MutableState holders so an action can run later with no
 * arguments. Both bodies receive the same eight values in the same order, so classId alone decides
 * which one runs.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.ui.App

// One class holds two captured lambdas; classId selects which body runs.
class AjustesLambda238 : () -> Any? {
    val classId: Int
    val app: App
    /**
     * stateA to stateF are forwarded as MutableState<*>, so their value types are fixed only by
     * the bodies that read them.
     */
    val stateA: MutableState<*>
    val stateB: MutableState<*>
    val stateC: MutableState<*>
    val stateD: MutableState<*>
    val stateE: MutableState<*>
    val cuenta: Cuenta
    val stateF: MutableState<*>

    /**
     * classId comes last here, after the captured values; 0 selects the first body and any other
     * value the second.
     */
    constructor(app: App, stateA: MutableState<*>, stateB: MutableState<*>, stateC: MutableState<*>, stateD: MutableState<*>, stateE: MutableState<*>, cuenta: Cuenta, stateF: MutableState<*>, classId: Int) {
        this.classId = classId
        this.app = app
        this.stateA = stateA
        this.stateB = stateB
        this.stateC = stateC
        this.stateD = stateD
        this.stateE = stateE
        this.cuenta = cuenta
        this.stateF = stateF
    }

    override fun invoke(): Any? =
        when (classId) {
            0 -> AjustesKt.r8Lambda_kiHzsn_7uNSAXEkmUVkWco_g3Pc(app, stateA, stateB, stateC, stateD, stateE, cuenta, stateF)
            else -> AjustesKt.r8Lambda_TC6_76lHJKQm29TF_fzg0ZyHm3o(app, stateA, stateB, stateC, stateD, stateE, cuenta, stateF)
        }
}
