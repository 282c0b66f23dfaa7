/*
 * A one-argument function object with two fixed shapes, each set by its own constructor. Id 0
 * keeps an Animatable, a Rect array, an Offset and a float, and applies them to a
 * GraphicsLayerScope. Id 1 keeps two lists, a float and a MutableIntState, and applies them to a
 * LazyListScope. The three object fields are shared by both shapes, so what each field holds
 * depends on classId.
 */
package com.zaldetec.nativa.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.GraphicsLayerScope
import com.zaldetec.nativa.reproductor.PantallaReproductorKt

class AnimarKtExternalSyntheticLambda13 : Function1<Any?, Any?> {
    // Selects which lambda body this instance runs.
    @JvmField
    val classId: Int
    @JvmField
    val firstObject: Any?
    @JvmField
    val secondObject: Any?
    @JvmField
    val thirdObject: Any?
    @JvmField
    val capturedFloat: Float

    /**
     * Always sets classId 0, so the stored types match the casts in the first branch.
     */
    constructor(animatable: Animatable<*, *>, rects: Array<Rect>, offset: Offset, value: Float) {
        this.classId = 0
        this.firstObject = animatable
        this.secondObject = rects
        this.thirdObject = offset
        this.capturedFloat = value
    }

    override fun invoke(argument: Any?): Any? {
        when (classId) {
            0 -> return AnimarKt.`SaltoManolaAnimado$lambda$27$lambda$25`(firstObject as Animatable<*, *>, secondObject as Array<Rect>, thirdObject as Offset, capturedFloat, argument as GraphicsLayerScope)
            else -> return PantallaReproductorKt.`ModalResolucionesContenido$lambda$115$lambda$114$lambda$112$lambda$111`(firstObject as List<*>, capturedFloat, secondObject as List<*>, thirdObject as MutableIntState, argument as LazyListScope)
        }
    }

    /**
     * Always sets classId 1. secondObject holds the second list and thirdObject the int state,
     * which is the order the other branch reads them in.
     */
    constructor(list: List<*>, value: Float, otherList: List<*>, mutableIntState: MutableIntState) {
        this.classId = 1
        this.firstObject = list
        this.capturedFloat = value
        this.secondObject = otherList
        this.thirdObject = mutableIntState
    }
}
