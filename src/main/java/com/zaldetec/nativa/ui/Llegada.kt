/*
 * Animates a float Animatable to 1 after an optional wait, using a duration and easing chosen by
 * the caller.
 */
package com.zaldetec.nativa.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

private suspend fun llegada(espera: Int, a: Animatable<Float, AnimationVector1D>, ms: Int, curva: Easing) {
    // A zero or negative espera skips the wait entirely.
    if (espera > 0) delay(espera.toLong())
    a.animateTo(1f, tween(ms, easing = curva))
}
