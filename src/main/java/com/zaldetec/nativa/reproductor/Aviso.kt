/*
 * Holds one notice's kind, with optional text and icon, defaulting to empty text and no icon.
 */
package com.zaldetec.nativa.reproductor

import androidx.compose.ui.graphics.vector.ImageVector

internal class Aviso(val clase: String, val texto: String = "", val icono: ImageVector? = null)
