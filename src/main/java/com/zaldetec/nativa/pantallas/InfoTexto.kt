package com.zaldetec.nativa.pantallas

import androidx.compose.ui.graphics.Color

/** Lo que dice una comprobación: el texto y su color (verde si fue bien, rojo si no). */
typealias InfoTexto = Pair<String, Color>
