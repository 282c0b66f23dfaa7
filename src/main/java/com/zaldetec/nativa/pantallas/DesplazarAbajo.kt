package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ScrollState

/** Baja la vista un paso, de forma animada. */
internal suspend fun desplazarAbajo(desliza: ScrollState, paso: Int) {
        // There is no upper clamp here. ScrollState stops at its maxValue.
        desliza.animateScrollTo(desliza.value + paso)
    }
