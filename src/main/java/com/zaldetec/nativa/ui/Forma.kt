package com.zaldetec.nativa.ui

import androidx.compose.runtime.staticCompositionLocalOf

/** Medidas de la pantalla actual (ver [Medidas]). */
val LocalMedidas = staticCompositionLocalOf { Medidas.de(1360f, 900f, false) }

/** Multiplicador de tamaño de la interfaz. */
val LocalEscala = staticCompositionLocalOf { 1f }
