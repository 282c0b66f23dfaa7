/*
 * A one-argument function object that stores three loose objects, a float and a State, and uses
 * them in one of two ways chosen by classId. Id 0 passes a View, CoroutineScope, MutableIntState
 * and Animatable, together with the incoming LayoutCoordinates, to AnimarKt.onCoordinatesChanged.
 * Any other id works as a per-frame step. It takes the argument as a Long frame time and reads an
 * AnimationScope from an ObjectRef. It then calls doAnimationFrameWithScale with the float as the
 * scale, plus the animation, its state and an update callback.
 */
package com.zaldetec.nativa.ui

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Animation
import androidx.compose.animation.core.AnimationScope
import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.ArcSplineKt
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.layout.LayoutCoordinates
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

class AnimarKtExternalSyntheticLambda15 : Function1<Any?, Any?> {
    // Selects which lambda body this instance runs.
    @JvmField
    val classId: Int
    @JvmField
    val firstObject: Any?
    @JvmField
    val capturedFloat: Float
    @JvmField
    val secondObject: Any?
    @JvmField
    val capturedState: State<*>
    @JvmField
    val thirdObject: Any?

    constructor(first: Any?, value: Float, second: Any?, state: State<*>, third: Any?, classId: Int) {
        this.classId = classId
        this.firstObject = first
        this.capturedFloat = value
        this.secondObject = second
        this.capturedState = state
        this.thirdObject = third
    }

    override fun invoke(argument: Any?): Any? {
        when (classId) {
            // capturedState is declared as a plain State, but this branch needs it to be a
            // MutableIntState or the cast fails.
            0 -> return AnimarKt.onCoordinatesChanged(firstObject as View, capturedFloat, secondObject as CoroutineScope, capturedState as MutableIntState, thirdObject as Animatable<*, *>, argument as LayoutCoordinates)
            else -> {
                val ref = firstObject as Ref.ObjectRef<*>
                val animation = secondObject as Animation<Any?, AnimationVector>
                val state = capturedState as AnimationState<Any?, AnimationVector>
                val function = thirdObject as Function1<Any?, Unit>
                // The argument must be a boxed Long; any other type fails the cast.
                val longValue = argument as Long
                // The scope is read from the ref on each call, not when the object is built, so a
                // scope assigned to the ref later is still used.
                val element = ref.element
                ArcSplineKt.doAnimationFrameWithScale(element as AnimationScope<Any?, AnimationVector>, longValue, capturedFloat, animation, state, function)
                return Unit
            }
        }
    }
}
