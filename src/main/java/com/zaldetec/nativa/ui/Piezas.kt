package com.zaldetec.nativa.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import com.zaldetec.nativa.R

/** Outfit seminegrita, tomada de los recursos de la app. */
private val OUTFIT = FontFamily(Font(R.font.outfit_semibold, FontWeight.SemiBold))

/** Sombra negra translúcida, desplazada un punto hacia abajo y con desenfoque 3. */
private val SOMBRA = Shadow(Color(0x99000000), Offset(0f, 1f), 3f)

/** Texto que se muestra cuando algo no tiene título. */
internal val LocalSinTitulo = staticCompositionLocalOf { "" }

/** Hueco horizontal del ancho dado. */
@Composable
internal fun Ancho(ancho: Dp) {
    // Only the width is set, so the spacer keeps zero height and adds no vertical space. Inside a
    // Row it separates its neighbours by exactly ancho; in a Column it changes nothing visible.
    Spacer(Modifier.width(ancho))
}
