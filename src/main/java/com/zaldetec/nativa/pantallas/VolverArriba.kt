package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ScrollState

/** Vuelve la pantalla arriba. */
suspend fun ScrollState.volverArriba() { scrollTo(0) }
