package com.zaldetec.nativa.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// Stores the fill value under its key and, if not yet complete, animates the fill to 1.
suspend fun rellenoAnimation(
    clave: String,
    valor: Float,
    a: Animatable<Float, AnimationVector1D>,
    desde: Float
) {
    // Stored before animating, so the value is kept even if the animation is cancelled.
    rellenos[clave] = valor
    // Skipped once already at 1. A fill starting from zero takes 420 ms, otherwise 620 ms.
    if (a.value < 1f) a.animateTo(1f, tween(if (desde == 0f) 420 else 620, easing = Animar.LLEGAR))
}
