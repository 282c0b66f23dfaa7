package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ScrollState

// Avanza un 80 % del alto visible sin pasar del final.
internal suspend fun desplazaPagina(desliza: ScrollState) {
   // Example: viewport 1000, value 300, maxValue 900 gives min(900, 300 + 800) = 900.
   desliza.animateScrollTo(minOf(desliza.maxValue, desliza.value + (desliza.viewportSize.toFloat() * 0.8F).toInt()))
}
