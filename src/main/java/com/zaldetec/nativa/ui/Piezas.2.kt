package com.zaldetec.nativa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.Enfocable

/**
 * Botón enfocable con icono y/o texto según [estilo]. Sin [habilitado] se atenúa; [ajustarTv] reduce
 * el relleno en TV y [ocupaTodo] lo extiende a todo el ancho.
 */
@Composable
fun Boton(
    texto: String,
    alPulsar: () -> Unit,
    icono: ImageVector? = null,
    estilo: Estilo = Estilo.NORMAL,
    etiqueta: String = texto,
    colorTexto: Color? = null,
    habilitado: Boolean = true,
    alMantener: (() -> Unit)? = null,
    alEnfocar: (() -> Unit)? = null,
    ajustarTv: Boolean = false,
    ocupaTodo: Boolean = false,
    colorIcono: Color? = null,
    modifier: Modifier = Modifier,
    lineas: Int = 1,
    valores: PaddingValues? = null,
    activo: Boolean = true,
) {
    val ap = aspecto(estilo)
    val m = LocalMedidas.current
    // TENUE con cristal activo y sin color propio (o con el rosa): letra blanca e icono rosa.
    val letraBlanca = estilo == Estilo.TENUE && (colorTexto == null || colorTexto == Piel.ROSA) && Cristal.activo
    // An explicit colorTexto replaces the style's text colour, except in the white-text case.
    val colorLetra = if (letraBlanca) Color.White else colorTexto ?: ap.letra
    // These styles render the icon alone and never draw Texto.
    val esIcono = estilo in listOf(Estilo.ICONO, Estilo.REDONDO, Estilo.MARCA)
    // En TV: 80 % del relleno lateral y 60 % del vertical.
    val rellenoEfectivo = valores
        ?: if (ajustarTv && m.tv) PaddingValues(ap.relleno.calculateLeftPadding(LayoutDirection.Ltr) * 0.8f, ap.relleno.calculateTopPadding() * 0.6f, ap.relleno.calculateRightPadding(LayoutDirection.Ltr) * 0.8f, ap.relleno.calculateBottomPadding() * 0.6f)
        else ap.relleno

    // When disabled, the whole control is faded to 35 % while still passing habilitado down.
    // Dialog handling applies only to the ROSA style.
    Enfocable(
        etiqueta = etiqueta,
        modifier = modifier.then(if (!habilitado) Modifier.alfa(0.35f) else Modifier),
        shape = ap.radio,
        habilitado = habilitado,
        alPulsar = alPulsar,
        alEnfocar = alEnfocar,
        alMantener = alMantener,
        acusarLogo = estilo == Estilo.ROSA,
        enDialogo = (estilo == Estilo.ROSA) && LocalEnDialogo.current,
    ) { enFoco ->
        val base = (if (ocupaTodo) Modifier.fillMaxWidth() else Modifier)
            .then(
                if (estilo in listOf(Estilo.NORMAL, Estilo.CONTORNO, Estilo.REDONDO))
                    controlOCristal(Modifier, RoundedCornerShape(ap.radio), ap.fondo, ap.borde, ap.borde)
                else if (estilo == Estilo.ROSA && ap.fondo != null)
                    encendidoOCristal(Modifier, RoundedCornerShape(ap.radio), ap.fondo)
                // Resto: fondo y borde propios del aspecto, si los tiene.
                else Modifier
                    .then(if (ap.fondo != null) Modifier.background(ap.fondo, RoundedCornerShape(ap.radio)) else Modifier)
                    .then(if (ap.borde != null) Modifier.border(1.dp, ap.borde, RoundedCornerShape(ap.radio)) else Modifier)
            )
            .padding(rellenoEfectivo)
        // Full-width buttons centre their content. Icon and text are always 8 dp apart.
        Row(
            modifier = base,
            horizontalArrangement = Arrangement.spacedBy(8.dp, if (ocupaTodo) Alignment.CenterHorizontally else Alignment.Start),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icono != null) {
                // Icon-only styles use fixed sizes. Otherwise the icon is 3 larger than the text,
                // so a text size of 14 gives 17, both scaled by aEscala.
                val tamIcono = if (esIcono) when (estilo) {
                    Estilo.REDONDO -> 22f
                    Estilo.MARCA -> 28f
                    else -> 24f
                } else ap.tam + 3f
                // An explicit colorIcono wins. In the white-text case the icon stays pink, and
                // otherwise it matches the text colour.
                Icon(
                    icono,
                    contentDescription = if (esIcono) texto else null,
                    modifier = Modifier.size(aEscala(tamIcono)).brinco(icono),
                    tint = colorIcono ?: if (letraBlanca) Piel.ROSA else colorLetra,
                )
            }
            // Icon-only styles show no text, so their label travels only as the icon's content
            // description. The glow is off for BLANCO and ROSA.
            if (!esIcono) Texto(texto, ap.tam, colorLetra, ap.peso, lineas = lineas, brillante = estilo != Estilo.BLANCO && estilo != Estilo.ROSA,
                alineado = if (lineas > 1) TextAlign.Center else null,
                continuo = (estilo == Estilo.ROSA && colorTexto == null) || letraBlanca,
                activo = activo)
        }
    }
}
