package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ScrollState

/** Sube la vista un paso, de forma animada y sin pasar del principio. */
internal suspend fun desplazarArriba(desliza: ScrollState, paso: Int) {
        // With value 30 and paso 100, the target is 0, not -70.
        desliza.animateScrollTo((desliza.value - paso).coerceAtLeast(0))
    }
