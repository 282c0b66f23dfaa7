package com.zaldetec.nativa.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp

/** Con qué aspecto se pinta un elemento. */
internal class Aspecto(
    val fondo: Color?,
    val letra: Color,
    val borde: Color?,
    val tam: Float,
    val peso: FontWeight?,
    val relleno: PaddingValues,
    val radio: Dp,
)
