/*
 * A one-argument function object with two shapes, each fixed by its constructor. Id 0 passes a
 * flag and a State, with a GraphicsLayerScope, to an AnimarKt body. Id 1 passes a Set and the
 * flag, with an Obra, to a function on Rellenar.Companion.
 */
package com.zaldetec.nativa.ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.Rellenar

class AnimarKtExternalSyntheticLambda23 : Function1<Any?, Any?> {
    // Selects which lambda body this instance runs.
    @JvmField
    val classId: Int
    @JvmField
    val capturedObject: Any?
    @JvmField
    val capturedFlag: Boolean

    /**
     * Builds the id 1 shape, which receives an Obra as its argument on each call.
     */
    constructor(set: Set<*>, flag: Boolean) {
        this.classId = 1
        this.capturedObject = set
        this.capturedFlag = flag
    }

    override fun invoke(argument: Any?): Any? {
        when (classId) {
            0 -> return AnimarKt.`Insignia$lambda$31$lambda$29`(capturedFlag, capturedObject as State<*>, argument as GraphicsLayerScope)
            else -> return Rellenar.Companion.`MarcaFila$lambda$1`(capturedObject as Set<*>, capturedFlag, argument as Obra)
        }
    }

    /**
     * Builds the id 0 shape. The State is cast back from capturedObject when the object is
     * invoked.
     */
    constructor(flag: Boolean, state: State<*>) {
        this.classId = 0
        this.capturedFlag = flag
        this.capturedObject = state
    }
}
