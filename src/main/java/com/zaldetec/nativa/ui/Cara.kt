package com.zaldetec.nativa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import coil3.compose.LocalPlatformContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade

import com.zaldetec.nativa.datos.Perfil

import kotlin.math.max
import kotlin.math.min

/**
 * Cara compuesta con identidad propia de la app: una ilustración con un
 * tinte principal + ajuste de persona. La ilustración es un SVG pre-teñido
 * en colores concretos, así que se renderiza con un decodificador SVG (Coil) — sin `tintColor`.
 * Degradación garantizada: si el avatar no está en el catálogo (`null`) → iniciales
 * sobre un degradado del tinte; mismo nombre ⇒ misma cara.
 */
@Composable
fun Cara(perfil: Perfil, size: Dp) {
    Avatar(perfil.avatar, perfil.nombre, size, perfil.propio)
}

@Composable
fun Avatar(avatar: Int?, nombre: String, size: Dp, carasPropias: String? = null) {
    val context = LocalPlatformContext.current
    // Avatar KID: bundleado local.
    if (Avatares.esKids(avatar)) {
        // At least 1 px, so a zero size still builds a valid request.
        val kidPx = with(LocalDensity.current) { size.roundToPx() }.coerceAtLeast(1)
        // Rebuilt when the avatar or pixel size changes. The asset name is the avatar minus
        // 300000, so avatar 300005 loads kids/5.webp.
        val kidData = remember(avatar, kidPx) {
            ImageRequest.Builder(context)
                .data("file:///android_asset/kids/${avatar!! - 300000}.webp")
                .size(kidPx, kidPx)
                .crossfade(true)
                .build()
        }
        AsyncImage(
            model = kidData,
            contentDescription = null,
            modifier = Modifier
                .size(size)
                .clip(RoundedCornerShape(Avatares.radio(avatar, size.value).dp)),
        )
        return
    }
    // This path is taken only with a non-null carasPropias; otherwise 900000 falls through to the
    // catalog lookup below.
    if (avatar == 900000 && carasPropias != null) {
        AvatarPropio(carasPropias, size)
        return
    }
    val tinte = Piel.ROSA_BASE
    val ajuste = Piel.ajuste
    val fondo = Piel.conAjuste(Avatares.fondoDelTema(tinte))
    val xml = remember(avatar, tinte, ajuste) {
        if (avatar != null && Avatares.es(avatar)) {
            Avatares.svg(avatar, tinte) { c -> Piel.conAjuste(c) }
        } else {
            null
        }
    }
    // Null when the avatar is null or not in the catalog.
    if (xml == null) {
        // sin ilustración: iniciales sobre degradado del tinte (mismo nombre ⇒ misma cara)
        val siglas = remember(nombre) { Perfil("", nombre).siglas }
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(fondo, Color(fondo.red * 0.78f, fondo.green * 0.78f, fondo.blue * 0.78f)))),
            contentAlignment = Alignment.Center,
        ) {
            // Letter size is floor(size × 0.36), at least 10, divided by fontScale to cancel the
            // system scale: 48dp gives 17, or 13.08sp at fontScale 1.3.
            Text(
                siglas,
                color = if (fondo.claro()) Piel.TEXTO_OSCURO else Color.White,
                // tamaño de letra proporcional a la cara, sin la escala de fuente del sistema
                fontSize = (max(10f, (size.value * 0.36f).toInt().toFloat()) / LocalDensity.current.fontScale).sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        return
    }
    // Llave de caché: avatar + tinte + ajuste + tamaño, para reutilizar el bitmap rasterizado.
    val svgPx = with(LocalDensity.current) { size.roundToPx() }.coerceAtLeast(1)
    // The cache key includes the pixel size, so each slot size keeps its own bitmap. A tint or
    // adjustment change yields both a new key and a new xml.
    val data = remember(xml, svgPx) {
        ImageRequest.Builder(context)
            .data(xml.encodeToByteArray())
            .memoryCacheKey("avatar $avatar ${tinte.hexDe()} ${ajuste.first},${ajuste.second} $svgPx")
            .size(svgPx, svgPx) // rasteriza al tamaño del slot
            .crossfade(true)
            .build()
    }
    AsyncImage(
        model = data,
        contentDescription = null,
        // fondo del tema bajo el SVG
        modifier = Modifier.size(size).clip(CircleShape).background(fondo),
    )
}

// ── HLS mínimo ──────────────────────────── (tono, luminosidad, saturación)
fun Color.aHls(): Triple<Double, Double, Double> {
    // Channels are cut to 8 bits first, so the conversion sees the same values as the packed ARGB
    // color.
    val r = (red * 255).toInt() / 255.0
    val g = (green * 255).toInt() / 255.0
    val b = (blue * 255).toInt() / 255.0
    val mx = max(r, max(g, b)); val mn = min(r, min(g, b))
    val l = (mn + mx) / 2.0
    // Grays carry no hue or saturation.
    if (mn == mx) return Triple(0.0, l, 0.0)
    val s = if (l <= 0.5) (mx - mn) / (mn + mx) else (mx - mn) / (2.0 - mx - mn)
    val d = mx - mn
    val rc = (mx - r) / d; val gc = (mx - g) / d; val bc = (mx - b) / d
    val h = when (mx) {
        r -> bc - gc
        g -> rc + 2.0 - bc
        else -> gc + 4.0 - rc
    }
    // The hue is divided by 6 and wrapped into [0,1), so a raw hue of −0.5 becomes 11/12.
    return Triple((h / 6.0 % 1.0 + 1.0) % 1.0, l, s)
}

/**
 * This is weighted brightness on a 0–255 scale. Above 150 counts as light, so white (255) gets
 * dark text.
 */
private fun Color.claro(): Boolean = (red * 0.299 * 255 + green * 0.587 * 255 + blue * 0.114 * 255) > 150

fun deHls(h: Double, l: Double, s: Double): Color {
    // Negative hues wrap as well: −0.25 becomes 0.75.
    val hh = ((h % 1.0) + 1.0) % 1.0
    val ll = l.coerceIn(0.0, 1.0); val ss = s.coerceIn(0.0, 1.0)
    if (ss == 0.0) return Color(ll.toFloat(), ll.toFloat(), ll.toFloat())
    val q = if (ll <= 0.5) ll * (1.0 + ss) else ll + ss - ll * ss
    val p = 2.0 * ll - q
    fun canal(t: Double) = (Math.round(t * 255).toInt() / 255f).toFloat()
    fun v(p: Double, q: Double, h: Double): Double {
        val hu = ((h % 1.0) + 1.0) % 1.0
        return when {
            hu < 1.0 / 6.0 -> (q - p) * hu * 6.0 + p
            hu < 1.0 / 2.0 -> q
            hu < 2.0 / 3.0 -> p + (q - p) * (2.0 / 3.0 - hu) * 6.0
            else -> p
        }
    }
    return Color(canal(v(p, q, hh + 1.0 / 3.0)), canal(v(p, q, hh)), canal(v(p, q, hh - 1.0 / 3.0)))
}

fun Color.hexDe(): String {
    // #rgb 24-bit — la clave de caché del SVG
    val argb = this.toArgb()
    // Alpha is masked off, so opaque red gives "#ff0000".
    return "#%06x".format(argb and 0xFFFFFF)
}
