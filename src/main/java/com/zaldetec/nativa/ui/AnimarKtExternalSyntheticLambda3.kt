/*
 * A one-argument function object that holds an Animatable and passes it, by classId, to one of
 * five bodies. Id 2 expects a ContentDrawScope argument. Every other id, including ids outside 0
 * to 4, expects a GraphicsLayerScope.
 */
package com.zaldetec.nativa.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

class AnimarKtExternalSyntheticLambda3 : Function1<Any?, Any?> {
    // Selects which lambda body this instance runs.
    @JvmField
    val classId: Int
    @JvmField
    val animatable: Animatable<*, *>

    constructor(animatable: Animatable<*, *>, classId: Int) {
        this.classId = classId
        this.animatable = animatable
    }

    override fun invoke(argument: Any?): Any? {
        when (classId) {
            0 -> return AnimarKt.`ItemColgante$lambda$22$lambda$21$lambda$20`(animatable, argument as GraphicsLayerScope)
            1 -> return AnimarKt.`PortadaKt$lambda$16$lambda$13$lambda$12`(animatable, argument as GraphicsLayerScope)
            // This is the only branch whose argument must be a ContentDrawScope.
            2 -> return AnimarKt.`ElementoOperado$lambda$60$lambda$59`(animatable, argument as ContentDrawScope)
            3 -> return AnimarKt.`SaltadorX2$lambda$44$lambda$43$lambda$42`(animatable, argument as GraphicsLayerScope)
            else -> return SalvapantallasKt.`SaltadorBanco$lambda$3$lambda$2`(animatable, argument as GraphicsLayerScope)
        }
    }
}
