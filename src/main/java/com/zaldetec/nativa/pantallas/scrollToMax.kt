package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy

// Desplaza hasta el tope del contenido.

suspend fun scrollToMax(state: ScrollState) {
    // scrollBy jumps without animation. At value 300 and max 1000 it moves by 700, and at the
    // bottom the delta is 0.
    state.scrollBy(state.maxValue - state.value.toFloat()) // resto exacto al tope
}
