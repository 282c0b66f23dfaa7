package com.zaldetec.nativa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.Enfocable

/** Casilla con check + etiqueta. */
@Composable
fun Casilla(
    texto: String,
    marcado: Boolean,
    alCambiar: (Boolean) -> Unit,
    ancho: Dp? = null,
    etiqueta: String = texto,
    activo: Boolean = true,
    /** true = este toggle es solo local: se pinta sin marca, con el texto
     * tenue y un candado detrás. */
    local: Boolean = false
) {
    // The click sends the inverted value and the caller keeps the state; a disabled box is faded
    // to 35% alpha.
    Enfocable(
        etiqueta,
        if (activo) Modifier else Modifier.alfa(0.35f),
        8.dp,
        activo,
        onClick = { alCambiar(!marcado) }
    ) {
        // Without ancho the row keeps its content width.
        Row(
            Modifier
                .let { m -> ancho?.let { m.width(it) } ?: m }
                .padding(start = 8.dp, top = 4.dp, end = 12.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // A local toggle never shows the check or the pink tint, even when marcado is true;
            // the lock icon marks it instead.
            val icono = if (marcado && !local) Icons.Default.CheckBox else Icons.Default.CheckBoxOutlineBlank
            Icon(
                icono,
                null,
                Modifier.size(aEscala(22f)),
                tint = if (marcado && !local) Piel.ROSA else Piel.TENUE
            )
            Texto(texto, tamano = 14f, color = if (local) Piel.TENUE else Piel.TEXTO)
            if (local) Icon(Icons.Default.Lock, null, Modifier.size(aEscala(16f)), tint = Piel.TENUE)
        }
    }
}

/** Filtro tipo pill. */
@Composable
fun Chip(
    texto: String,
    sel: Boolean,
    alClic: () -> Unit,
    icono: ImageVector? = null,
    etiqueta: String = texto,
    /** Si se pasa, el chip se rellena con este color (esté o no
     * seleccionado). Sin él: rosa si está seleccionado. */
    colorActivo: Color? = null,
    activo: Boolean = true,
    iconoFinal: ImageVector? = null,
    compacto: Boolean = false,
    conBorde: Boolean = true,
    soloIcono: Boolean = false
) {
    // colorActivo overrides sel, so a chip with its own color looks the same selected or not; the
    // default unselected fill is translucent white.
    val fondo = colorActivo ?: if (sel) Piel.ROSA else Color(0x22FFFFFF)
    // Seleccionado con el rosa por defecto: se resalta y el texto va en blanco.
    val resaltado = sel && colorActivo == null
    val colorTexto = when {
        resaltado -> Color.White
        colorActivo != null -> Piel.FONDO
        else -> Piel.TEXTO
    }
    // The fifth argument is the same condition as resaltado, so only default-pink selected chips
    // pass true.
    Enfocable(
        etiqueta,
        if (!activo) Modifier.alfa(0.35f) else Modifier,
        8.dp,
        activo,
        sel && colorActivo == null,
        alClic
    ) {
        // A 999.dp radius is more than half of any chip's height, so both ends come out fully
        // round.
        Row(
            Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(fondo)
                .then(
                    if (conBorde && !sel && colorActivo == null)
                        Modifier.border(1.dp, Piel.TEXTO.copy(alpha = 0.12f), RoundedCornerShape(999.dp))
                    else Modifier
                )
                .padding(
                    horizontal = if (compacto) 10.dp else 14.dp,
                    vertical = if (compacto) 4.dp else 7.dp
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            if (icono != null) Icon(icono, null, Modifier.size(aEscala(13f)), tint = colorTexto)
            // With soloIcono the text is hidden, but etiqueta still goes to Enfocable.
            if (!soloIcono) Texto(texto, tamano = if (resaltado) 13f else 12f, color = colorTexto)
            if (iconoFinal != null) Icon(iconoFinal, null, Modifier.size(aEscala(13f)), tint = colorTexto)
        }
    }
}
