/*
 * Shows the detail screen for a single addon file, found by its key among the cached addon
 * entries. The stored poster and description appear at once. A coroutine then asks the addon for a
 * fuller record and its ways to play, and the screen updates as the results arrive. Each play
 * button passes its link to verArchivo, which runs the shared open flow and warns the user if it
 * fails. All screen state is keyed on clave, so opening another file starts fresh.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.RelojEnCabecera
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.addons.Enlaces
import com.zaldetec.nativa.catalogo.ArchivosDeAddon
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Traducir
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Nota
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.correVertical
import com.zaldetec.nativa.ui.hueco
import com.zaldetec.nativa.ui.rebote
import kotlinx.coroutines.launch

/**
 * Ficha de un archivo suelto de un addon. No es una película de TMDB: la ficha pide al addon su
 *  ficha (cartel y sinopsis) y las formas de reproducirlo. Si hay varias variantes, cada una sale
 *  como un botón con su rótulo.
 */
@Composable
fun PantallaArchivo(app: App, clave: String) {
  val m = LocalMedidas.current
  val base = ArchivosDeAddon.de(clave)
  // Keying remember on clave makes a new key start from that entry's cached values instead of
  // keeping the previous file's poster and text.
  val cartel = remember(clave) { mutableStateOf(base?.cartel) }
  val sinopsis = remember(clave) { mutableStateOf(base?.cruda?.optString("description").orEmpty()) }
  // Null means the lookup is still running, and an empty list means the addon offered nothing. The
  // when block below depends on telling these two cases apart.
  val streams = remember(clave) { mutableStateOf<List<Pair<String, Enlace>>?>(null) }

  LaunchedEffect(clave) {
    // If the entry is gone, nothing is fetched and streams stays null. The screen shows the "no
    // longer at hand" message instead, because base is null.
    val entrada = base ?: return@LaunchedEffect
    // Any exception becomes a missing record and an empty list. A failing addon therefore ends on
    // the "gives no way to watch" note rather than staying on the searching note.
    val (ficha, lista) = try { ArchivosDeAddon.ficha(entrada) } catch (_: Exception) { null to emptyList<Pair<String, Enlace>>() }
    // Only a poster starting with "http" replaces the cached one. Any other value, including an
    // empty one, keeps the poster already shown.
    ficha?.optString("poster")?.takeIf { it.startsWith("http") }?.let { cartel.value = it }
    // An empty description leaves the cached text in place, so a sparse addon record does not
    // blank out the synopsis.
    ficha?.optString("description")?.takeIf { it.isNotEmpty() }?.let { sinopsis.value = it }
    streams.value = lista
  }

  Column(
    modifier = Modifier.fillMaxSize().rebote().correVertical("archivo").hueco()
      .padding(horizontal = m.margen.dp, vertical = 20.dp),
    verticalArrangement = Arrangement.spacedBy(14.dp),
  ) {
    RelojEnCabecera(Modifier.align(Alignment.End))
    if (base == null) {
      Texto("Ya no está a mano: vuelve a abrir su catálogo.", 16f, Piel.TENUE)
    } else {
      // Cartel a la izquierda, texto a la derecha.
      Row(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
      ) {
        Box(
          modifier = Modifier
            .size(m.anchoCartel.dp, m.altoCartel.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Piel.TARJETA),
          contentAlignment = Alignment.TopStart,
        ) {
          // Without a poster, the box shows a centred movie icon on the card background instead of
          // an image.
          val src = cartel.value
          if (src != null) {
            AsyncImage(
              model = Tmdb.imagen(src, "w342", false),
              contentDescription = null,
              modifier = Modifier.fillMaxSize(),
              contentScale = ContentScale.Crop,
            )
          } else {
            Icon(
              imageVector = Icons.Default.Movie,
              contentDescription = null,
              modifier = Modifier.size(40.dp).align(Alignment.Center),
              tint = Piel.BORDE,
            )
          }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
          Texto(base.nombre, if (m.movil) 18f else 24f, Piel.TEXTO, FontWeight.ExtraBold, traducir = false)
          Nota(Traducir.t("Del addon") + " " + base.nombreAddon)
          if (sinopsis.value.isNotBlank()) Texto(sinopsis.value, 13f, Piel.TENUE, lineas = 6, traducir = false)
        }
      }

      when (val lista = streams.value) {
        null -> Nota("Buscando cómo verlo…")
        // This branch compares by equality, so it matches any empty result list, not just this
        // particular instance.
        emptyList<Pair<String, Enlace>>() -> Nota("Este addon no da cómo verlo.")
        else -> if (lista.size == 1) {
          // Una sola manera de verlo: reproducción directa.
          Boton("Ver", { verArchivo(app, base, lista[0].second) }, Icons.Default.PlayArrow, Estilo.NORMAL)
        } else {
          // Varias variantes: un botón por cada una, con su rótulo.
          Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            for ((stream, enlace) in lista) {
              // The set removes a repeated label, and blank parts are dropped. For example,
              // "1080p" with link label "1080p" gives "1080p", while "HD" with "Torrent" gives "HD
              // · Torrent".
              val rotulo = listOf(stream, Enlaces.rotulo(enlace)).filter { it.isNotBlank() }.toSet()
                .toList().joinToString(" · ")
              Boton(
                rotulo, { verArchivo(app, base, enlace) }, Icons.Default.PlayArrow, Estilo.TENUE,
                ocupaTodo = true, lineas = 2,
              )
            }
          }
        }
      }
    }
  }
}

/**
 *  Lo reproduce con el flujo de abrir y avisa si no se ha podido.
 */
private fun verArchivo(app: App, entrada: ArchivosDeAddon.Entrada, enlace: Enlace) {
  // The work is launched in the coroutine scope held by app.nav, not the composition's scope. It
  // is started from a click handler, outside a composable context.
  app.nav.alcance.launch {
    // The key is rebuilt from the entry's addon and id, and the kind is "archivo", so the open
    // flow knows what is being played.
    val dque = QueVer("archivo", ArchivosDeAddon.clave(entrada.addon, entrada.id), entrada.nombre)
    val ok = abrir(app, dque, enlace, emptyList())
    // The user is warned only when abrir reports failure. A successful open needs nothing more
    // here.
    if (!ok) app.avisar("No se ha podido abrir.", true)
  }
}
