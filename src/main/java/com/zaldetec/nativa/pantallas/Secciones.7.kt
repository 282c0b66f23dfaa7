package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.hex

/** Thumbs-up at 24dp viewBox as a Compose ImageVector, built once and cached. */
private var thumbUpCache: androidx.compose.ui.graphics.vector.ImageVector? = null
private fun thumbUpIcon(): androidx.compose.ui.graphics.vector.ImageVector {
    // The first call builds the vector, and later calls return the cached instance, so
    // recompositions don't rebuild the path.
    thumbUpCache?.let { return it }
    val pb = androidx.compose.ui.graphics.vector.PathBuilder()
    pb.moveTo(13.12f, 2.06f); pb.lineTo(7.58f, 7.6f); pb.curveToRelative(-0.37f, 0.37f, -0.58f, 0.88f, -0.58f, 1.41f)
    pb.verticalLineTo(19f); pb.curveToRelative(0f, 1.1f, 0.9f, 2f, 2f, 2f); pb.horizontalLineToRelative(9f)
    pb.curveToRelative(0.8f, 0f, 1.52f, -0.48f, 1.84f, -1.21f); pb.lineToRelative(3.26f, -7.61f)
    pb.curveTo(23.94f, 10.2f, 22.49f, 8f, 20.34f, 8f); pb.horizontalLineToRelative(-5.65f)
    pb.lineToRelative(0.95f, -4.58f); pb.curveToRelative(0.1f, -0.5f, -0.05f, -1.01f, -0.41f, -1.37f)
    pb.curveToRelative(-0.59f, -0.58f, -1.53f, -0.58f, -2.11f, 0.01f); pb.close()
    // A second subpath starts here for the narrow bar left of the hand, so the icon is two closed
    // shapes.
    pb.moveTo(3f, 21f); pb.curveToRelative(1.1f, 0f, 2f, -0.9f, 2f, -2f); pb.verticalLineToRelative(-8f)
    pb.curveToRelative(0f, -1.1f, -0.9f, -2f, -2f, -2f); pb.reflectiveCurveToRelative(-2f, 0.9f, -2f, 2f)
    pb.verticalLineToRelative(8f); pb.curveToRelative(0f, 1.1f, 0.9f, 2f, 2f, 2f); pb.close()
    // The 24×24 viewport matches the path coordinates, so the icon scales cleanly to whatever size
    // the caller sets, such as 13dp.
    return androidx.compose.ui.graphics.vector.ImageVector.Builder(
        "Rounded.ThumbUp", 24.dp, 24.dp, 24f, 24f
    ).addPath(pb.nodes, fill = androidx.compose.ui.graphics.SolidColor(androidx.compose.ui.graphics.Color.Black),
        strokeLineWidth = 1f, strokeLineJoin = androidx.compose.ui.graphics.StrokeJoin.Bevel, strokeLineMiter = 1f)
        .build().also { thumbUpCache = it }
}

// Dibuja el logo de la fuente de la nota con su color de marca; si hay color activo,
// lo dibuja en monocromo con ese color.
@Composable
private fun IconoDeNota(fuente: String, color: Color?) {
    // Text sizes below are divided by fontScale to cancel the user's font scaling and keep them in
    // step with the dp-sized shapes. With fontScale 1.3, 13f / 1.3 = 10sp, which renders like 13sp
    // at scale 1.
    val d = LocalDensity.current
    // A source with no branch here is shown as its raw name at 9sp.
    when (fuente) {
        "rogerebert" -> Icon(thumbUpIcon(), null, modifier = Modifier.size(13.dp),
            tint = color ?: hex(0xFFE0E0E0))
        "tomatoes" -> {
            if (color != null) IconoDeNotaEtiqueta(color, d, "RT", 0)
            else Text(text = "\uD83C\uDF45", fontSize = (13f / d.fontScale).sp)
        }
        "popcorn" -> {
            if (color != null) Row(horizontalArrangement = Arrangement.spacedBy(1.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Popcorn with an active color draws the RT label plus a person mark, and without
                // a color it shows the popcorn emoji.
                IconoDeNotaEtiqueta(color, d, "RT", 0); IconoDeNotaPersona(color)
            } else Text(text = "\uD83C\uDF7F", fontSize = (13f / d.fontScale).sp)
        }
        "metacriticuser" -> Row(horizontalArrangement = Arrangement.spacedBy(1.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IconoDeNotaCirculo(color, d, "M", 0xFF1A1A1A, 0xFFFFCC34, 0xFFFFCC34); IconoDeNotaPersona(color)
        }
        "imdb" -> IconoDeNotaEtiqueta(color, d, "IMDb", 0xFFF5C518, Color.Black, 9f)
        "tmdb" -> {
            if (color != null) IconoDeNotaEtiqueta(color, d, "TMDB", 0)
            else Box(modifier = Modifier.background(
                Brush.horizontalGradient(listOf(hex(0xFF90CEA1), hex(0xFF01B4E4))),
                RoundedCornerShape(3.dp)).padding(horizontal = 3.dp),
                contentAlignment = androidx.compose.ui.Alignment.TopStart) {
                Text("TMDB", color = hex(0xFF0D253F), fontSize = (8f / d.fontScale).sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Black)
            }
        }
        "trakt" -> IconoDeNotaCirculo(color, d, "t", 0xFFED1C24, 0xFFFFFFFF)
        "myanimelist" -> IconoDeNotaEtiqueta(color, d, "MAL", 0xFF2E51A2)
        "letterboxd" -> Row(horizontalArrangement = Arrangement.spacedBy(1.dp),
            verticalAlignment = Alignment.Top) {
            // Each dot gets its own brand color, but an active color turns all three dots the
            // same.
            listOf(0xFFFF8000, 0xFF00E054, 0xFF40BCF4).forEach {
                Box(modifier = Modifier.size(6.dp).background(color ?: hex(it), CircleShape))
            }
        }
        "metacritic" -> IconoDeNotaCirculo(color, d, "M", 0xFF1A1A1A, 0xFFFFCC34, 0xFFFFCC34)
        else -> Text(fuente, color = color ?: Piel.TEXTO, fontSize = (9f / d.fontScale).sp)
    }
}

// Círculo de 15dp con la letra de la fuente: con fondo de marca si no hay color activo,
// y anillo de 1dp (del color activo o del anillo pedido).
@Composable
private fun IconoDeNotaCirculo(color: Color?, d: androidx.compose.ui.unit.Density,
                               texto: String, fondo: Long, fore: Long, anillo: Long? = null) {
    // The background is applied before the border, so the ring draws on top. The anillo!! is
    // reached only when color is null, which means anillo is non-null there.
    val mod = Modifier.size(15.dp)
        .let { if (color == null) it.background(hex(fondo), CircleShape) else it }
        .let { if (color != null || anillo != null) it.border(1.dp, color ?: hex(anillo!!),
            CircleShape) else it }
    Box(modifier = mod, contentAlignment = androidx.compose.ui.Alignment.Center) {
        // Single letters get 9f and longer labels get 8f so they still fit the 15dp circle.
        Text(texto, color = color ?: hex(fore),
            fontSize = ((if (texto.length == 1) 9f else 8f) / d.fontScale).sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Black)
    }
}
