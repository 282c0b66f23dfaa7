package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ScrollState

// Desplaza un paso hacia arriba sin bajar de 0.

suspend fun scrollUp(state: ScrollState, paso: Int) {
    // With value 30 and paso 100 the target is 0, not -70.
    state.animateScrollTo((state.value - paso).coerceAtLeast(0))
}
