package com.zaldetec.nativa.reproductor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Marca compartida del aviso de contenido comprimido. Empieza en false.
 */
object AvisoComprimido {
    /**
     * This is Compose state, so composables that read it recompose when it changes.
     */
    var si by mutableStateOf(false)
}
