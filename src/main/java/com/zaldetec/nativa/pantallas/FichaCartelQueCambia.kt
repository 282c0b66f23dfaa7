package com.zaldetec.nativa.pantallas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.Animar

/**
 * Anima [paso] hasta 1; si [arriba] sigue siendo [nuevo], lo pasa a [abajo],
 * vacía [arriba] y devuelve [paso] a 0 sin animar.
 */
suspend fun cartelQueCambiaAnimacion(
    paso: Animatable<Float, *>,
    nuevo: String,
    arriba: MutableState<String?>,
    abajo: MutableState<String?>,
) {
            paso.animateTo(1f, tween(320, easing = Animar.LLEGAR))
            // If a newer text replaced [arriba] during the animation, nothing is swapped.
            if (arriba.value == nuevo) {
                abajo.value = nuevo
                arriba.value = null
                paso.snapTo(0f)
    }
}
