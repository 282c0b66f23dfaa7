package com.zaldetec.nativa.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/**
 * antes[0] holds the last key seen, so the array must outlive each call.
 */
private suspend fun brinco(antes: Array<Any?>, clave: Any?, cuando: Boolean, s: Animatable<Float, AnimationVector1D>) {
    if (antes[0] == clave) return  // misma clave: nada que animar
    antes[0] = clave
    if (!cuando) return            // se recuerda la clave, pero sin rebote
    // Starts below 1 so the underdamped spring overshoots past 1 before settling.
    s.snapTo(0.78f)
    s.animateTo(1f, spring(dampingRatio = 0.48f, stiffness = 420f))
}
