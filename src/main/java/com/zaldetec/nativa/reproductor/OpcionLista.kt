package com.zaldetec.nativa.reproductor

import androidx.compose.ui.graphics.vector.ImageVector

/** Entrada de una lista de opciones del reproductor. */
internal class OpcionLista(
    val texto: String,
    val elegida: Boolean,
    /** Icono opcional de la entrada. */
    val icono: ImageVector? = null,
    /** Entrada con el foco; no es lo mismo que estar elegida. */
    val foco: Boolean = false,
    /** Resalte de la entrada, aparte del foco. */
    val resalte: Boolean = false,
    /** Acción al confirmar la entrada. */
    val hacer: () -> Unit,
)
