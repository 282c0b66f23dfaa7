/*
 * Fades a row in after a delay that grows with its index, so rows appear one after another.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/** Aparicion escalonada por fila. */
private suspend fun suspendFilaAparicion(i: Int,
    aparece: Animatable<Float, AnimationVector1D>) {
    // For example, row 3 waits 3 × 70 = 210 ms before animating.
    delay(i.toLong() * 70L)
    aparece.animateTo(1f, tween(320, easing = FastOutSlowInEasing))
}
