package com.zaldetec.nativa.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

private suspend fun luzAlLlegar(espera: Long, paso: Animatable<Float, AnimationVector1D>) {
    // Cada destello reserva un turno al menos 140 ms después del último reservado.
    val ahora = System.currentTimeMillis()
    // Example: last turn at now+500 with espera 0 gives a turn at now+640, so retrasoReal is 640.
    val turno = maxOf(ahora + espera, turnoDeLuz + 140L)
    val retrasoReal = turno - ahora
    // A discarded flash leaves turnoDeLuz unchanged, so later turns are not pushed back.
    if (retrasoReal > espera + 1_000L) return  // cola demasiado larga: se descarta el destello
    turnoDeLuz = turno
    delay(retrasoReal)
    paso.snapTo(0f)
    paso.animateTo(1f, tween(760, easing = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)))
    paso.snapTo(-1f) // vuelve al reposo
}
