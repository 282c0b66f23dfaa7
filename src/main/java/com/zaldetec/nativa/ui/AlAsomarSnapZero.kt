/*
 * Jumps a float Animatable straight to 0 with no animation, stopping any animation already
 * running.
 */
package com.zaldetec.nativa.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun alAsomarSnapZero(a: Animatable<Float, AnimationVector1D>) {
    a.snapTo(0f)
}
