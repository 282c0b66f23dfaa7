package com.zaldetec.nativa.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldetec.nativa.R

/**Piezas reutilizables.*/

@Composable
private fun chipContent(
    activo: Boolean,
    alerta: Color?,
    fondo: Color,
    compacto: Boolean,
    pendiente: Boolean,
    fg: Color,
    icono: ImageVector?,
    etiqueta: String,
    multilinea: Boolean,
    aguaTexto: Boolean,
    iconoFinal: ImageVector?,
    conCristal: Boolean
) {
    // Padding is chained after the background, so the background also fills the padded area.
    // Compact chips get 10×6 dp, regular ones 14×8 dp.
    val base = Modifier
    // Order matters: an alert colour wins over activo, and the chip then gets a plain fondo
    // background instead of either glass variant.
    val marco = when {
        alerta != null -> base.background(fondo, RoundedCornerShape(8.dp))
        activo -> encendidoOCristal(base, RoundedCornerShape(8.dp), fondo)
        else -> controlOCristal(base, RoundedCornerShape(8.dp), fondo)
    }.then(
        if (compacto) Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
        else Modifier.padding(horizontal = 14.dp, vertical = 8.dp)
    )

    Row(
        modifier = marco,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(if (compacto) 5.dp else 6.dp)
    ) {
        // A pending spinner replaces the leading icon. When neither applies, the row starts
        // directly with the label.
        when {
            pendiente -> CircularProgressIndicator(
                modifier = Modifier.size(aEscala(if (compacto) 12f else 14f).dp),
                strokeWidth = 2.dp, color = fg
            )
            icono != null -> Icon(
                imageVector = icono, contentDescription = null,
                modifier = Modifier.size(aEscala(if (compacto) 14f else 16f).dp), tint = fg
            )
        }
        // The label is held to one line in both compact and regular chips.
        Texto(
            texto = etiqueta,
            tamano = if (compacto) 12f else 13f,
            color = fg,
            peso = FontWeight.SemiBold,
            maxLineas = 1,
            textoEnColor = multilinea,
            conCristal = aguaTexto
        )
        // The trailing icon keeps the 16 size before scaling, even when compacto is set.
        if (iconoFinal != null) {
            Icon(
                imageVector = iconoFinal, contentDescription = null,
                modifier = Modifier.size(aEscala(16f).dp), tint = fg
            )
        }
    }
}

/**
 * The default fondo is white at alpha 0x33, which is 51/255, about 20% opacity.
 */
@Composable
fun Etiqueta(
    texto: String,
    color: Color = Piel.TEXTO,
    fondo: Color = Color(0x33FFFFFF),
    icono: ImageVector? = null,
    pendiente: Boolean = false
) {
    Row(
        modifier = Modifier
            .background(fondo, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Unlike chipContent, these sizes are fixed dp and do not go through aEscala.
        when {
            pendiente -> CircularProgressIndicator(
                modifier = Modifier.size(12.dp), strokeWidth = 1.8.dp, color = color
            )
            icono != null -> Icon(icono, null, Modifier.size(14.dp), tint = color)
        }
        Text(
            text = Traducir.t(texto),
            color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

@Composable
fun Hueco(alto: Dp) = Spacer(Modifier.height(alto))

@Composable
fun Logo(tam: Dp) {
    // A null contentDescription makes accessibility services treat the logo as decorative.
    Image(
        painter = painterResource(R.drawable.simbolo),
        contentDescription = null,
        modifier = Modifier.size(tam)
    )
}

@Composable
fun Nota(
    texto: String,
    tamano: Float = 12f,
    color: Color = Piel.TENUE,
    modifier: Modifier = Modifier
) {
    Texto(texto, tamano, color, modifier = modifier)
}

@Composable
fun Raya() {
    HorizontalDivider(thickness = 1.dp, color = Piel.BORDE)
}
