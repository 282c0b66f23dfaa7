package com.zaldetec.nativa.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Estado del fondo que cambia entre vistas: la imagen de debajo, la de encima y el avance
 * del cruce entre ambas.
 */
internal class FondoQueCambia {
    val listas = HashSet<String>()

    var lista by mutableStateOf<String?>(null)
    var debajo by mutableStateOf<String?>(null)
    var encima by mutableStateOf<String?>(null)

    /**
     * Starts at 0f, so a new instance has no crossing progress until animated.
     */
    val llega = Animatable(0f)
}
