/*
 * A one-argument function object that holds one float and one object and has three behaviours
 * chosen by classId. Id 0 forwards to a composable helper with a GraphicsLayerScope. Ids other
 * than 0 and 1 forward to one with an IntSize. Id 1 acts as a frame callback for a Transition. On
 * the first frame outside seeking, it records the start time and marks the transition state as
 * added. On every such frame, it turns the elapsed nanoseconds into play time scaled by the float
 * and passes it to onFrame.
 */
package com.zaldetec.nativa.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Transition
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.ParcelableSnapshotMutableLongState
import androidx.compose.runtime.ParcelableSnapshotMutableState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.IntSize
import com.google.android.datatransport.runtime.`TransportImpl$$ExternalSyntheticLambda0`

class AnimarKtExternalSyntheticLambda16 : Function1<Any?, Any?> {
    // Selects which lambda body this instance runs.
    @JvmField
    val classId: Int
    @JvmField
    val capturedObject: Any?
    @JvmField
    val capturedFloat: Float

    /**
     * Always selects id 2, the IntSize branch that reads the capture as a MutableFloatState.
     */
    constructor(state: MutableFloatState, value: Float) {
        this.classId = 2
        this.capturedFloat = value
        this.capturedObject = state
    }

    override fun invoke(argument: Any?): Any? {
        when (classId) {
            // The capture must be an Animatable for this id, even though the dedicated constructor
            // only builds id 2.
            0 -> return AnimarKt.`SaltoManolaAnimado$lambda$19$lambda$18$lambda$17$lambda$16`(capturedObject as Animatable<*, *>, capturedFloat, argument as GraphicsLayerScope)
            1 -> {
                // Frame callback that advances the transition's play time.
                val transition = capturedObject as Transition<*>
                val longValue = argument as Long
                val isSeeking = transition.isSeeking
                val startTimeNanosDelegate: ParcelableSnapshotMutableLongState = transition.`startTimeNanos$delegate`
                // While the transition is seeking, nothing is updated and the callback just
                // returns Unit.
                if (!isSeeking) {
                    // Long.MIN_VALUE marks an unset start. The first frame therefore becomes the
                    // origin, and its elapsed time is 0.
                    if (startTimeNanosDelegate.longValue == Long.MIN_VALUE) {
                        startTimeNanosDelegate.longValue = longValue
                        (transition.transitionState.mAdded as ParcelableSnapshotMutableState<Any?>).value = true
                    }
                    var longValue2 = longValue - startTimeNanosDelegate.longValue
                    val f = capturedFloat
                    // A scale of 0 skips the division and leaves the elapsed time unscaled.
                    // onFrame is then told the scale is zero.
                    if (f != 0.0f) {
                        // Elapsed time is divided by the scale and rounded. For example, 1,000,000
                        // ns with a scale of 2.0 gives 500,000 ns of play time.
                        val d = longValue2.toDouble() / f
                        // A NaN scale gives a NaN quotient. The frame is then abandoned after the
                        // error helper is called, and the callback returns null instead of Unit.
                        if (d.isNaN()) {
                            `TransportImpl$$ExternalSyntheticLambda0`.`m$6`("Cannot round NaN value.")
                            return null
                        }
                        longValue2 = Math.round(d)
                    }
                    // Play time is stored here only when there is no parent transition. onFrame
                    // still runs in both cases.
                    if (transition.parentTransition == null) {
                        transition.`_playTimeNanos$delegate`.longValue = longValue2
                    }
                    transition.`onFrame$animation_core`(longValue2, f == 0.0f)
                }
                return Unit
            }
            else -> return ArmazonKt.`AvisoDescarga$lambda$27$lambda$25`(capturedFloat, capturedObject as MutableFloatState, argument as IntSize)
        }
    }

    constructor(value: Float, classId: Int, captured: Any?) {
        this.classId = classId
        this.capturedObject = captured
        this.capturedFloat = value
    }
}
