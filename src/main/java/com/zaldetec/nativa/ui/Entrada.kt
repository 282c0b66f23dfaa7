/*
 * Animates a float Animatable to 1, with duration and easing picked by tipo.
 */
package com.zaldetec.nativa.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun entrada(a: Animatable<Float, AnimationVector1D>, tipo: Int) {
    // tipo 0 gets 240 ms with LLEGAR; any other value gets 380 ms with PASO.
    a.animateTo(1f, tween(if (tipo == 0) 240 else 380,
        easing = if (tipo == 0) Animar.LLEGAR else Animar.PASO))
}
