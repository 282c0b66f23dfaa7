package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.gestures.scrollBy

/** Vuelve la rueda al principio. */
private suspend fun desplazarRueda(rueda: androidx.compose.foundation.ScrollState) {
    // Scrolls by the negative offset: a value of 120 scrolls by -120.0 to reach 0.
    rueda.scrollBy((0 - rueda.value).toFloat())
}
