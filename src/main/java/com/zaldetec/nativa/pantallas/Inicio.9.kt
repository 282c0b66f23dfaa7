package com.zaldetec.nativa.pantallas

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowForward
import androidx.compose.material.icons.rounded.CollectionsBookmark
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.MovieFilter
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.ui.Animar
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Rendimiento
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.aEscala
import com.zaldetec.nativa.ui.hex

/** Indicador de puntos: el punto [actual] se alarga y toma el color de acento. */
@Composable
private fun Puntos(total: Int, actual: Int) {
  Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
    // With animations off the duration is 0, so dots jump straight to their final width and
    // colour.
    val dur = if (Animar.activas) 320 else 0
    (0 until total).forEach { i ->
      val on = i == actual
      // The height stays 8dp with 4dp corners, so inactive dots (8dp wide) are circles and the
      // current one (22dp) is a pill.
      val w by animateDpAsState(if (on) 22.dp else 8.dp, tween(dur), label = "punto")
      // Inactive dots are white at 0x66 alpha, about 40% opacity.
      val color by animateColorAsState(if (on) Piel.ROSA else Color(0x66FFFFFF), tween(dur), label = "puntoC")
      Box(Modifier.size(w, 8.dp).background(color, RoundedCornerShape(4.dp)))
    }
  }
}

/** Tarjeta "Ver todo": ejecuta [alClic] al pulsarla. */
@Composable
fun TarjetaVerTodo(clave: String, alClic: () -> Unit) {
  val med = LocalMedidas.current
  // Uses the same poster measurements as Teja, so both cards share one size.
  Enfocable(clave = clave, padding = 10, alClic = alClic) { _ ->
    Column(
      Modifier
        .size(med.anchoCartel.dp, med.altoCartel.dp)
        .background(Piel.TARJETA, RoundedCornerShape(10.dp))
        .border(1.dp, Piel.BORDE, RoundedCornerShape(10.dp))
        .padding(8.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Icon(Icons.Rounded.ArrowForward, null,
        Modifier.size(36f.aEscala()), tint = Piel.TEXTO)
      Texto("Ver todo", 14f, Piel.TEXTO, FontWeight.Bold)
    }
  }
}

/** Teja de navegación (sagas, clásicos, favoritas): el icono depende de [etiqueta]. */
@Composable
private fun Teja(
  etiqueta: String, clave: String,
  colorDesde: Long, colorHasta: Long,
  alFoco: (() -> Unit)? = null, alClic: () -> Unit,
) {
  val med = LocalMedidas.current
  // Matching is exact and case-sensitive; any other label gets the generic movie icon.
  val icon = when (etiqueta) {
    "clasicos" -> Icons.Rounded.MovieFilter
    "sagas" -> Icons.Rounded.CollectionsBookmark
    "favoritas" -> Icons.Rounded.Favorite
    else -> Icons.Rounded.Movie
  }
  val desde = hex(colorDesde)
  // A colorHasta of 0L means no end colour was given, so the gradient ends in the accent ROSA
  // instead of a transparent black.
  val hasta = if (colorHasta == 0L) Piel.ROSA else hex(colorHasta)
  // In light rendering mode a solid fill replaces the gradient, and focus is shown by switching it
  // from the start colour to the end colour.
  val baja = Rendimiento.ligero
  Enfocable(clave = clave, padding = 14, alClic = alClic, alFoco = alFoco) { foco ->
    Box(
      Modifier
        .size(med.anchoCartel.dp, med.altoCartel.dp)
        .background(if (baja) SolidColor(if (foco) hasta else desde) else
          Brush.linearGradient(listOf(desde, hasta)), RoundedCornerShape(10.dp)),
      contentAlignment = Alignment.Center,
    ) {
      // Icono central grande (sin tinte).
      Icon(icon, contentDescription = null,
        Modifier.size((if (med.pequena) 34f else 44f).aEscala(), (if (med.pequena) 34f else 44f).aEscala()),
        tint = Color.Unspecified)
      // Etiqueta abajo
      Box(Modifier.align(Alignment.BottomCenter).padding(start = 4.dp, end = 4.dp, bottom = 5.dp)) {
        // The raw etiqueta is shown as text, so it is the same string that chose the icon.
        Texto(etiqueta, 9f, Color.White, FontWeight.W600)
      }
    }
  }
}
