/*
 * Suspends while animating a float Animatable from its current value to 1 over 560 ms with a
 * fast-out, slow-in curve.
 */
package com.zaldetec.nativa.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun alAsomarAnimateToOne(a: Animatable<Float, AnimationVector1D>) {
    a.animateTo(1f, tween(durationMillis = 560, easing = FastOutSlowInEasing))
}
