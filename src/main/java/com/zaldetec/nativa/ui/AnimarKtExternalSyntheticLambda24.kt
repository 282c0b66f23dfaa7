/*
 * A one-argument function object that holds a State and applies it to a GraphicsLayerScope (id 0)
 * or to a ContentDrawScope (any other id).
 */
package com.zaldetec.nativa.ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

class AnimarKtExternalSyntheticLambda24 : Function1<Any?, Any?> {
    // Selects which lambda body this instance runs.
    @JvmField
    val classId: Int
    @JvmField
    val capturedState: State<*>

    /**
     * classId is not checked, so any id other than 0 needs the argument to be a ContentDrawScope.
     */
    constructor(state: State<*>, classId: Int) {
        this.classId = classId
        this.capturedState = state
    }

    override fun invoke(argument: Any?): Any? {
        when (classId) {
            0 -> return AnimarKt.`MuestraTeclaVirtualOculta$lambda$15`(capturedState, argument as GraphicsLayerScope)
            else -> return ArmazonKt.`EstadoVacio$lambda$1$lambda$0`(capturedState, argument as ContentDrawScope)
        }
    }
}
