/*
 * When focused, waits 380 ms, sweeps a float Animatable from 0 to 1 over 760 ms, then parks it at
 * -1.
 */
package com.zaldetec.nativa.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

private suspend fun destello(enfocado: Boolean, paso: Animatable<Float, AnimationVector1D>) {
    // Without focus the value is parked at -1 at once, with no delay.
    if (!enfocado) { paso.snapTo(-1f); return }
    delay(380)
    paso.snapTo(0f); paso.animateTo(1f, tween(760, easing = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)))
    paso.snapTo(-1f) // vuelve al reposo
}
