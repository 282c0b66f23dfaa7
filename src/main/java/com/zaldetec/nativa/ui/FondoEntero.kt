package com.zaldetec.nativa.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Afiche de fondo dibujado más ancho que el panel y corrido a la derecha, con velos del color
 * de fondo encima.
 */
@Composable
fun FondoEntero(
    imagen: String?,
    modifier: Modifier = Modifier,
    proporcion: Float = 1.4f,
    alfa: Int = 166,
    conDegradado: Boolean = false,
    duracionMs: Int = 520,
    alCargar: () -> Float = { 1f },
) {
    // En modo ligero no hay capa de fundido: los velos pintan los degradados.
    val ligero = Rendimiento.ligero
    Box(modifier.imagenEntera(proporcion), contentAlignment = Alignment.TopStart) {
        Box(
            Modifier.fillMaxSize()
                .then(if (ligero) Modifier else Modifier.fundidoIzquierdaYAbajo())
                .velos(alfa, ligero),
            contentAlignment = Alignment.TopStart,
        ) { ImagenQueLlega(imagen, Modifier.fillMaxSize(), conDegradado, duracionMs, alpha = alCargar) }
    }
}

/**
 * El afiche se dibuja más ancho que el panel y va corrido a la derecha. Manda el ALTO
 * (`proporcion` veces el del panel) y el ancho sale del alto (16:9).
 */
private fun Modifier.imagenEntera(proporcion: Float) = layout { medida, restricciones ->
    val maxAncho = restricciones.maxWidth
    val maxAlto = restricciones.maxHeight
    var alto = (maxAlto * proporcion).roundToInt()
    // Height rules and width follows at 16:9. Example: a 1000×600 panel with proporcion 1.4 gives
    // alto 840 and ancho 1493.
    var ancho = alto * 16 / 9
    if (ancho > maxAncho) {       // pantallas muy anchas: manda el ancho
        ancho = maxAncho
        // Width is capped at the panel and height never drops below the panel's. Example: maxAncho
        // 1400 gives alto max(600, 787) = 787.
        alto = max(maxAlto, maxAncho * 9 / 16)
    }
    val puesto = medida.measure(Constraints.fixed(ancho, alto))
    // The reported size stays the panel's. Since ancho never exceeds maxAncho, x is never negative
    // and any extra height spills below.
    layout(maxAncho, maxAlto) { puesto.place(maxAncho - ancho, 0) } // pegado al borde DERECHO
}

/**
 * Funde el contenido hacia la izquierda y hacia abajo: máscaras DstIn sobre una capa aparte.
 */
private fun Modifier.fundidoIzquierdaYAbajo(): Modifier = this
    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
    .drawWithContent {
        // Content must be drawn first, because DstIn keeps it only where each mask is opaque. The
        // offscreen layer keeps the masks from clearing what lies behind.
        drawContent()
        drawRect(
            Brush.horizontalGradient(colorStops = arrayOf(0f to Color.Transparent, 0.35f to Color.Black)),
            blendMode = BlendMode.DstIn,
        )
        drawRect(
            Brush.verticalGradient(colorStops = arrayOf(0f to Color.Black, 0.55f to Color.Black, 1f to Color.Transparent)),
            blendMode = BlendMode.DstIn,
        )
    }

/** Velos del color de fondo; con `degradado` suma fundidos a la izquierda y abajo. */
private fun Modifier.velos(alfa: Int, degradado: Boolean) = drawWithCache {
    val primerVelo = Brush.horizontalGradient(listOf(Piel.alfa(Piel.FONDO, alfa), Piel.alfa(Piel.FONDO, 16)))
    val desdeIzquierda = if (degradado) Brush.horizontalGradient(
        colorStops = arrayOf(0f to Piel.FONDO, 0.35f to Piel.alfa(Piel.FONDO, 0)),
    ) else null
    val desdeAbajo = if (degradado) Brush.verticalGradient(
        colorStops = arrayOf(0.55f to Piel.alfa(Piel.FONDO, 0), 1f to Piel.FONDO),
    ) else null
    onDrawWithContent {
        drawContent()
        drawRect(primerVelo)
        // These use the same stops as the DstIn masks (0.35, 0.55), painting background colour
        // where light mode has no transparent fade.
        desdeIzquierda?.let { drawRect(it) }
        desdeAbajo?.let { drawRect(it) }
    }
}
