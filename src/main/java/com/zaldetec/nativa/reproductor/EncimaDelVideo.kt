package com.zaldetec.nativa.reproductor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Cuántas capas hay abiertas encima del vídeo (estado de Compose) y cómo cerrar la de arriba. */
object EncimaDelVideo {
    var abiertas by mutableIntStateOf(0)
    var cerrar: () -> Unit = {}
}
