package com.zaldetec.nativa.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.R

/** Fuente de los títulos grandes en negrita (ver [Texto]). */
val OUTFIT = FontFamily(
    Font(R.font.outfit_regular, FontWeight.Normal),
    Font(R.font.outfit_semibold, FontWeight.SemiBold),
)

/** Sombra bajo el texto; no se usa en modo ligero. */
val SOMBRA = Shadow(color = Piel.SOMBRA, offset = Offset.Zero, blurRadius = 4f)

/** Texto de la app: tamaño escalado, sombra opcional, traducción y banderas. Los títulos grandes en
 * negrita pasan a [OUTFIT] SemiBold. */
@Composable
fun Texto(
    texto: String,
    tam: Float = 14f,
    color: Color = Piel.TEXTO,
    peso: FontWeight? = null,
    modifier: Modifier = Modifier,
    maxLineas: Int = Int.MAX_VALUE,
    sombra: Boolean = true,
    alineacion: TextAlign? = null,
    cursiva: Boolean = false,
    altoLinea: Float? = null,
    sobreRosa: Boolean = false,
    desbordar: Boolean = false,
    traducir: Boolean = true,
    minLineas: Int = 1,
    banderas: Boolean = false,
) {
    // The threshold uses the scaled size: tam 14 at scale 1.25 gives 17.5, so a bold weight of 700
    // or more becomes an OUTFIT title.
    val titulo = LocalEscala.current * tam >= 17f && peso != null && peso.weight >= 700
    val conBanderas = if (banderas) Banderas.conBanderas(texto, traducir) else null
    val estilo = TextStyle(
        color = color,
        fontSize = tamLetra(tam),
        fontWeight = if (titulo) FontWeight.SemiBold else peso,
        fontFamily = if (titulo) OUTFIT else null,
        shadow = if (sobreRosa) {
            // Text on pink always gets its own shadow, even when sombra is false or light mode is
            // on.
            sombraSobreRosa()
        } else if (sombra && !Rendimiento.ligero && !Rendimiento.sinSombrasDePrueba) {
            SOMBRA
        } else {
            null
        },
        fontStyle = if (cursiva) FontStyle.Italic else null,
        letterSpacing = with(LocalDensity.current) { 0.15.dp.toSp() },
        lineHeight = tamLetra((altoLinea ?: 1.43f) * tam),
        localeList = Traducir.locales(),
    )
    // Sin ajuste de línea, el texto desborda en vez de cortarse con puntos suspensivos.
    val corte = if (desbordar) TextOverflow.Visible else TextOverflow.Ellipsis
    // This path passes traducir to Banderas and does not call Traducir.t again.
    if (conBanderas != null) {
        Text(
            conBanderas.first,
            modifier,
            textAlign = alineacion,
            overflow = corte,
            softWrap = !desbordar,
            maxLines = maxLineas,
            minLines = if (minLineas > maxLineas) maxLineas else minLineas,
            inlineContent = conBanderas.second,
            style = estilo,
        )
        return
    }
    Text(
        if (traducir) Traducir.t(texto) else texto,
        modifier,
        textAlign = alineacion,
        overflow = corte,
        softWrap = !desbordar,
        maxLines = maxLineas,
        minLines = if (minLineas > maxLineas) maxLineas else minLineas,
        style = estilo,
    )
}

/** Texto que se achica en pasos de 0.05 (hasta [minimo] × [tam]) hasta caber en el espacio disponible;
 * si ningún nivel cabe, usa el más chico. */
@Composable
fun TextoQueCabe(
    texto: String,
    tam: Float,
    color: Color = Piel.TEXTO,
    peso: FontWeight? = null,
    maxLineas: Int = 2,
    minimo: Float = 0.6f,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier) {
        val measurer = rememberTextMeasurer()
        val escala = LocalEscala.current
        val traducido = Traducir.t(texto)
        val niveles = remember(minimo) {
            // Levels run from 1 down in steps of 0.05; the 0.001 margin keeps the last level
            // despite float drift, so a minimo of 0.6 gives nine levels, 1.0 to 0.6.
            generateSequence(1f) { it - 0.05f }.takeWhile { it >= minimo - 0.001f }.toList()
        }
        val estilos = niveles.map { nivel ->
            val t = nivel * tam
            // Same title rule as in Texto, so each level is measured with the font Texto will
            // actually draw.
            val titulo = t * escala >= 17f && peso != null && peso.weight >= 700
            TextStyle(
                fontSize = tamLetra(t),
                fontWeight = if (titulo) FontWeight.SemiBold else peso,
                fontFamily = if (titulo) OUTFIT else null,
                letterSpacing = with(LocalDensity.current) { 0.15.dp.toSp() },
                lineHeight = tamLetra(t * 1.43f),
                localeList = Traducir.locales(),
            )
        }
        val anchoMax = constraints.maxWidth
        val altoMax = constraints.maxHeight
        val factor = remember(traducido, estilos, anchoMax, altoMax, maxLineas) {
            val i = estilos.indexOfFirst { estilo ->
                val r = measurer.measure(
                    traducido,
                    estilo,
                    maxLines = maxLineas,
                    constraints = Constraints(maxWidth = anchoMax),
                )
                // Fits only if no line was cut or ellipsized and the height fits; with unbounded
                // height, maxHeight is Constraints.Infinity and only the line check matters.
                !r.hasVisualOverflow && r.size.height <= altoMax
            }
            // Levels descend, so the first that fits is the largest; otherwise the smallest is
            // used.
            if (i >= 0) niveles[i] else niveles.last()
        }
        // Pass the untranslated text, because Texto translates it again.
        Texto(texto, factor * tam, color, peso, maxLineas = maxLineas)
    }
}
