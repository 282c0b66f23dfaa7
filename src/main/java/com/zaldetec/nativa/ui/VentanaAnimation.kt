/*
 * Suspends while animating the given value to 1 over 400 ms using POSARSE easing.
 */
package com.zaldetec.nativa.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun ventanaAnimation(a: Animatable<Float, AnimationVector1D>) {
    a.animateTo(1f, tween(400, easing = Animar.POSARSE))
}
