package com.zaldetec.nativa.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldetec.nativa.R

/** Familia tipográfica base de los textos. */
val OUTFIT: FontFamily = FontFamily(Font(R.font.outfit))

/** Título que ya muestra la pantalla contenedora: [TituloParte] con icono no lo repite. */
val LocalSinTitulo: ProvidableCompositionLocal<String?> = compositionLocalOf { null }

@Composable
fun Titulo(texto: String, tam: Float = 20f, color: Color = Piel.TEXTO) {
    Texto(texto, tam, color, FontWeight.Bold)
}

/** Título de sección; con icono va en fila con el icono rosa delante. */
@Composable
fun TituloParte(texto: String, icono: ImageVector? = null) {
    // Only titles with an icon are hidden, and only when they match the container's title. The
    // default null never equals a String, so nothing is hidden unless a title is provided.
    if (icono != null && texto == LocalSinTitulo.current) return
    if (icono == null) {
        Texto(texto, 13f, Piel.TEXTO, FontWeight.Bold)
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon size follows the interface scale, like other measures taken through
            // aEscala.
            Icon(icono, contentDescription = null, modifier = Modifier.size(aEscala(20f)), tint = Piel.ROSA)
            Texto(texto, 17f, Piel.TEXTO, FontWeight.Bold)
        }
    }
}

/** Medida en dp multiplicada por la escala actual de la interfaz. */
@Composable
fun aEscala(valor: Float): Dp = (LocalEscala.current * valor).dp

fun Modifier.alfa(valor: Float): Modifier = alpha(valor)

@Composable
private fun aspecto(estilo: Estilo): Aspecto = when (estilo) {
    Estilo.ROSA -> Aspecto(
        fondo = Piel.ROSA, contenido = Color.White, borde = null,
        fontSizeSp = 14f, fontWeight = FontWeight.SemiBold,
        padding = PaddingValues(horizontal = 20.dp, vertical = 10.dp), radioDp = 8.dp,
    )
    Estilo.NORMAL -> Aspecto(
        fondo = Color(0x33FFFFFF), contenido = Piel.TEXTO, borde = null,
        fontSizeSp = 13f, fontWeight = FontWeight.Bold,
        padding = PaddingValues(start = 14.dp, top = 10.dp, end = 16.dp, bottom = 10.dp), radioDp = 10.dp,
    )
    Estilo.BLANCO -> Aspecto(
        fondo = Color.White, contenido = Piel.FONDO, borde = null,
        fontSizeSp = 16f, fontWeight = FontWeight.Bold,
        padding = PaddingValues(start = 22.dp, top = 16.dp, end = 26.dp, bottom = 16.dp), radioDp = 10.dp,
    )
    // Sin fondo, texto blanco y borde claro translúcido.
    Estilo.CONTORNO -> Aspecto(
        fondo = null, contenido = Color.White,
        borde = Color(0x88FFFFFF),
        fontSizeSp = 15f, fontWeight = FontWeight.SemiBold,
        padding = PaddingValues(start = 18.dp, top = 16.dp, end = 20.dp, bottom = 16.dp), radioDp = 10.dp,
    )
    // Secundario suave (texto/borrado): sólo texto rosa, sin fondo.
    Estilo.TENUE ->         Aspecto(fondo = null, contenido = Piel.ROSA, borde = null,    fontSizeSp = 14f, fontWeight = FontWeight.SemiBold,
        padding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),  radioDp = 8.dp)
    // Botones de solo icono: sin fondo, icono blanco.
    Estilo.ICONO -> Aspecto(
        fondo = null, contenido = Color.White, borde = null,
        fontSizeSp = 0f, fontWeight = null,
        padding = PaddingValues(8.dp), radioDp = 30.dp,
    )
    // Botón de icono sobre foto: fondo oscuro translúcido, icono blanco.
    Estilo.REDONDO -> Aspecto(
        fondo = Color(0x66000000), contenido = Color.White, borde = null,
        fontSizeSp = 0f, fontWeight = null,
        padding = PaddingValues(8.dp), radioDp = 30.dp,
    )
    // Botón de MARCA: sólo el símbolo en rosa, sin fondo ni borde.
    Estilo.MARCA -> Aspecto(
        fondo = null, contenido = Piel.ROSA, borde = null,
        fontSizeSp = 0f, fontWeight = null,
        padding = PaddingValues(6.dp), radioDp = 30.dp,
    )
}

/**
 * Desvanece el borde inferior del contenido hasta la transparencia a lo largo de [alto]
 * (máscara DstIn sobre una capa fuera de pantalla). Con [activo] en false no hace nada.
 */
fun Modifier.fundidoAbajo(alto: Dp, activo: Boolean = true): Modifier {
    // The unchanged modifier is returned, so no offscreen layer is created when the fade is off.
    if (!activo) return this
    return this
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            drawContent()
            // The fade height is capped at the content height so the gradient never starts above
            // the top. With a height of 100 px and alto at 150 px, altoPx is 100 and inicio is 0,
            // so the whole content fades.
            val altoPx = alto.toPx().coerceAtMost(size.height)
            val inicio = size.height - altoPx
            // DstIn keeps the content's alpha times the brush alpha: fully opaque at inicio, 55%
            // at the midpoint and fully transparent at the bottom edge.
            drawRect(
                brush = Brush.verticalGradient(
                    0f to Color.Black,
                    0.5f to Color.Black.copy(alpha = 0.55f),
                    1f to Color.Transparent,
                    startY = inicio,
                    endY = size.height,
                ),
                topLeft = Offset(0f, inicio),
                size = Size(size.width, altoPx),
                blendMode = BlendMode.DstIn,
            )
        }
}

/**
 * The shadow offset and blur are in pixels, not dp.
 */
fun sombraSobreRosa(): Shadow = Shadow(color = Piel.OSCURO, offset = Offset(0f, 1f), blurRadius = 3f)

/** Tamaño de letra escalado, sin el factor de letra del sistema. */
@Composable
fun tamLetra(valor: Float): TextUnit {
    val densidad = LocalDensity.current
    // Dividing by fontScale cancels the system font size, which .sp multiplies back in. For
    // example, escala 1, valor 20 and fontScale 1.3 give 21 / 1.3 ≈ 16.15sp, which still draws at
    // 21 dp.
    return (LocalEscala.current * valor * 1.05f / densidad.fontScale).sp
}
