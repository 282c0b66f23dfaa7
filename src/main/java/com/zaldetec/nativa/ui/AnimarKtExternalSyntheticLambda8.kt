/*
 * A one-argument function object that holds two floats and one object, with two shapes set by
 * constructor. Id 0 keeps an Animatable and applies it with both floats to a GraphicsLayerScope.
 * Id 1 keeps a State and applies it with both floats to a ContentDrawScope.
 */
package com.zaldetec.nativa.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

class AnimarKtExternalSyntheticLambda8 : Function1<Any?, Any?> {
    // Selects which lambda body this instance runs.
    @JvmField
    val classId: Int
    @JvmField
    val firstFloat: Float
    @JvmField
    val secondFloat: Float
    @JvmField
    val capturedObject: Any?

    constructor(firstFloat: Float, secondFloat: Float, state: State<*>) {
        // Always sets id 1, the ContentDrawScope branch.
        this.classId = 1
        this.firstFloat = firstFloat
        this.secondFloat = secondFloat
        this.capturedObject = state
    }

    override fun invoke(argument: Any?): Any? {
        when (classId) {
            // For id 0 the Animatable is passed before the floats; for id 1 the floats come first.
            0 -> return AnimarKt.`FondoHolograma$lambda$21$lambda$19`(capturedObject as Animatable<*, *>, firstFloat, secondFloat, argument as GraphicsLayerScope)
            else -> return AnimarKt.`FormasFondo$lambda$27$lambda$26`(firstFloat, secondFloat, capturedObject as State<*>, argument as ContentDrawScope)
        }
    }

    /**
     * Always sets id 0, the GraphicsLayerScope branch.
     */
    constructor(animatable: Animatable<*, *>, firstFloat: Float, secondFloat: Float) {
        this.classId = 0
        this.capturedObject = animatable
        this.firstFloat = firstFloat
        this.secondFloat = secondFloat
    }
}
