/*
 * Builds the information panel shown during playback from a DetallesVideo, scaling every size by
 * escala through the local helper d. The available height chooses between a full layout and a
 * compact one, and that choice sets the width, the spacing, the font sizes, the synopsis height
 * and how the cast is drawn. The synopsis sits in a box of fixed height whose scroll state is
 * driven in a loop by a LaunchedEffect keyed on the video. The file-private Text wrapper and
 * siglas serve only this panel: siglas supplies the initials drawn under each cast photo.
 */
package com.zaldetec.nativa.reproductor

import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tv
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times

import coil3.compose.AsyncImage

import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.pantallas.TituloOLogo
import com.zaldetec.nativa.ui.Etiqueta
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Traducir
import com.zaldetec.nativa.ui.cajaOCristal

import kotlinx.coroutines.delay

/**
 * SINOPSIS_ALTO is an unscaled height in dp. The other four values are milliseconds: ESPERA and
 * ABAJO are Long because delay takes them, and BAJAR and SUBIR are Int because tween takes them.
 */
private const val SINOPSIS_ALTO = 124f
private const val SINOPSIS_ESPERA = 3000L
private const val SINOPSIS_BAJAR = 2500
private const val SINOPSIS_ABAJO = 10000L
private const val SINOPSIS_SUBIR = 1200

/**
 * Panel de información del medio que se muestra durante la reproducción.
 * Con poco alto disponible usa una versión compacta con desplazamiento.
 */
@Composable
fun PanelDetalles(
    video: DetallesVideo, escala: Float, margen: Dp,
    anchoDisponible: Dp, altoDisponible: Dp, modifier: Modifier = Modifier,
) {
    // Medida escalada
    fun d(valor: Number): Dp = (valor.toFloat() * escala).dp

    // A height below 640dp switches on compact mode, which makes the panel itself scrollable and
    // shrinks or drops parts of the content.
    val compacto = altoDisponible < 640.dp
    val scroll = rememberScrollState()
    // ancho fijo, acotado al espacio disponible
    val ancho = d(if (compacto) 680 else 600)
        .coerceAtMost(anchoDisponible - 2 * margen)
    // For example, with escala 1, anchoDisponible 500dp and margen 20dp, ancho is min(600, 460) =
    // 460dp and anchoTitulo is max(200, 416) = 416dp. The 200dp floor holds even when ancho is
    // narrower than that.
    val anchoTitulo = maxOf(200.dp, ancho - d(44))
    // The order of the modifiers matters: the outer padding keeps the margin outside the box, the
    // box is drawn before the scroll, and the inner padding comes after verticalScroll, so it
    // scrolls with the content.
    Column(
        modifier = modifier
            .padding(start = margen, top = d(76), bottom = if (compacto) d(16) else 0.dp)
            .width(ancho)
            .cajaOCristal(RoundedCornerShape(16.dp), Piel.alfa(Piel.OSCURO, 235))   // transparencia atenuada
            .then(if (compacto) Modifier.verticalScroll(scroll) else Modifier)
            .padding(horizontal = d(22), vertical = d(18)),
        verticalArrangement = Arrangement.spacedBy(d(if (compacto) 8 else 10)),
    ) {
        // The title width is converted back to unscaled units by dividing by escala and is capped
        // at 380. For example, 850dp at escala 1.5 gives about 567, which becomes 380.
        TituloOLogo(video.titulo, video.logo,
            if (compacto) 22f else 28f,
            minOf(380f, anchoTitulo.value / escala).dp,
            (if (compacto) 48f else 80f).dp)

        // The chapter and the airing line appear only when they are non-null, and both pass
        // through Traducir.t first.
        video.capitulo?.let {
            Text(Traducir.t(it), color = Piel.ROSA, fontSize = (17 * escala).sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        video.emision?.let { Text(Traducir.t(it), color = Piel.TENUE, fontSize = (12 * escala).sp) }
        if (video.datos.isNotEmpty())
            // Each entry is translated on its own before the entries are joined, so the separator
            // is never passed to Traducir.t.
            Text(video.datos.joinToString("   ·   ") { Traducir.t(it) }, color = Color(0xCCFFFFFF), fontSize = (13 * escala).sp)

        // Insignias con icono: valoración, estado y cadenas (donde se emite)
        if (video.nota != null || video.estado != null || video.cadenas != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(d(8)),
                verticalAlignment = Alignment.Top,
            ) {
                // String.format uses the default locale, so the decimal separator of the rating
                // depends on the device.
                video.nota?.let { Etiqueta(String.format("%.1f", it), Piel.AMARILLO, Color(0x33FBBF24), Icons.Filled.Star) }
                // Green is used only when the status is exactly one of these two untranslated
                // strings. Any other value is pink, and the label shows e without translation.
                video.estado?.let { e ->
                    val televiso = e == "En emisión" || e == "En producción"
                    Etiqueta(e, if (televiso) Piel.VERDE else Piel.ROSA, Color(0x22FFFFFF), Icons.Filled.Circle)
                }
                video.cadenas?.let { Etiqueta(it, Piel.TEXTO, Color(0x22FFFFFF), Icons.Filled.Tv) }
            }
        }
        // Datos económicos del medio
        if (video.dinero.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(d(24)), verticalAlignment = Alignment.Top) {
                video.dinero.forEach { Text(Traducir.t(it), color = Piel.TENUE, fontSize = (13 * escala).sp) }
            }
        }

        // Sinopsis: caja de alto fijo que se desplaza sola.
        // En modo compacto se acota según el alto disponible para dejar sitio al reparto.
        val altoSinopsis = if (compacto)
            // For example, with escala 1, altoDisponible 500dp and a non-empty cast, the limit is
            // 500 − 408 = 92, so the height is 92dp. With 400dp the limit is −8, and maxOf raises
            // it to 44dp.
            maxOf(d(44), d(SINOPSIS_ALTO)
                .coerceAtMost(altoDisponible - d(328 + (if (video.reparto.isNotEmpty()) 80 else 0))))
        else d(SINOPSIS_ALTO)
        val sinopsisScroll = rememberScrollState()
        // With enabled = false, gestures cannot scroll the box, but animateScrollTo still moves
        // it. maxValue is above 0 only when the text is taller than altoSinopsis.
        Box(modifier = Modifier.height(altoSinopsis).verticalScroll(sinopsisScroll, enabled = false)) {
            Text(Traducir.t(video.sinopsis.ifBlank { "Sin sinopsis." }),
                color = Color(0xE6FFFFFF), fontSize = (14 * escala).sp)
        }

        // Auto-scroll: espera, baja hasta el final, espera y vuelve arriba.
        // Se reinicia al cambiar de vídeo.
        LaunchedEffect(video) {
            // Because the effect is keyed on video, a new video cancels the loop and starts it
            // again from the top. It also stops when the panel leaves composition. One cycle waits
            // 3 s, scrolls down over 2.5 s, stays at the bottom for 10 s and scrolls up over 1.2
            // s. When the text fits, the loop only rechecks every 3 s.
            while (true) {
                delay(SINOPSIS_ESPERA)
                if (sinopsisScroll.maxValue > 0) {
                    sinopsisScroll.animateScrollTo(sinopsisScroll.maxValue, tween(SINOPSIS_BAJAR))
                    delay(SINOPSIS_ABAJO)
                    sinopsisScroll.animateScrollTo(0, tween(SINOPSIS_SUBIR))
                }
            }
        }

        // Reparto: miniaturas circulares con la foto real de TMDB (fallback: iniciales)
        if (!compacto && video.reparto.isNotEmpty()) {
            Text(Traducir.t("Reparto"), color = Piel.TENUE, fontSize = (13 * escala).sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(d(8)), verticalAlignment = Alignment.Top) {
                video.reparto.take(6).forEach { a ->
                    Column(
                        modifier = Modifier.width(d(84)),
                        verticalArrangement = Arrangement.spacedBy(d(4)),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            modifier = Modifier.size(d(60)).clip(CircleShape).background(Piel.BORDE),
                            contentAlignment = Alignment.Center,
                        ) {
                            // A Box stacks its children in order, so the image is drawn over the
                            // initials. When foto is null, only the initials are shown.
                            Text(siglas(a.nombre), color = Piel.TEXTO, fontSize = (16 * escala).sp)
                            a.foto?.let { foto ->
                                AsyncImage(
                                    model = Tmdb.imagen(foto, "w185", false),
                                    contentDescription = a.nombre,
                                    modifier = Modifier.size(d(60)).clip(CircleShape),
                                    contentScale = ContentScale.Crop,
                                )
                            }
                        }
                        Text(a.nombre, color = Piel.TEXTO, fontSize = (11 * escala).sp,
                            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // The role line is left out when papel is blank, so the columns can differ
                        // in height. Alignment.Top keeps their tops level.
                        if (a.papel.isNotBlank()) {
                            Text(a.papel, color = Piel.TENUE, fontSize = (10 * escala).sp,
                                textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }

        // En modo compacto, reparto con miniaturas más pequeñas y sin papel
        if (compacto && video.reparto.isNotEmpty()) {
            // The compact cast uses 64dp columns and 40dp circles, and it leaves out the role to
            // save height.
            Text(Traducir.t("Reparto"), color = Piel.TENUE, fontSize = (12 * escala).sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(d(6)), verticalAlignment = Alignment.Top) {
                video.reparto.take(6).forEach { a ->
                    Column(
                        modifier = Modifier.width(d(64)),
                        verticalArrangement = Arrangement.spacedBy(d(3)),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            modifier = Modifier.size(d(40)).clip(CircleShape).background(Piel.BORDE),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(siglas(a.nombre), color = Piel.TEXTO, fontSize = (12 * escala).sp)
                            a.foto?.let { foto ->
                                AsyncImage(
                                    model = Tmdb.imagen(foto, "w185", false),
                                    contentDescription = a.nombre,
                                    modifier = Modifier.size(d(40)).clip(CircleShape),
                                    contentScale = ContentScale.Crop,
                                )
                            }
                        }
                        Text(a.nombre, color = Piel.TEXTO, fontSize = (10 * escala).sp,
                            fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

// Texto con los parámetros que usa el panel
@Composable
private fun Text(
    texto: String, color: Color, fontSize: TextUnit,
    fontWeight: FontWeight? = null, maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip, textAlign: TextAlign? = null,
) {
    // The fully qualified name is needed because this private Text shadows the Material 3 one in
    // this file. An unqualified call here would call this function again without end.
    androidx.compose.material3.Text(
        texto, color = color, fontSize = fontSize, fontWeight = fontWeight,
        textAlign = textAlign, overflow = overflow, maxLines = maxLines,
    )
}

/**
 * Splitting on single spaces and dropping blank pieces handles repeated spaces. The first letter
 * of each of the first two words is uppercased, so "la casa azul" gives "LC" and an empty name
 * gives "".
 */
private fun siglas(nombre: String): String =
    nombre.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
