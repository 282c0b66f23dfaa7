package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import com.zaldetec.nativa.addons.Dedicados
import com.zaldetec.nativa.addons.Disponibles
import com.zaldetec.nativa.catalogo.DeTvdb
import com.zaldetec.nativa.catalogo.Notas
import com.zaldetec.nativa.catalogo.Nuevos
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Biblioteca
import com.zaldetec.nativa.ui.LocalEscala
import com.zaldetec.nativa.ui.Medidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.ReglasAlto
import com.zaldetec.nativa.ui.Rendimiento
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Traducir
import com.zaldetec.nativa.ui.destello
import com.zaldetec.nativa.ui.luzAlLlegar
import com.zaldetec.nativa.ui.relleno
import com.zaldetec.nativa.ui.tarjetaDeCristal
import java.util.Locale

/** Contenido de un cartel: imagen o marcador, insignias, marcas, progreso, nota y textos del pie. */
@Composable
private fun BoxScope.ContenidoCartel(
    medidas: Medidas,
    rutaCartel: String?,
    obra: Obra,
    filtro: ColorFilter?,
    mostrarTipo: Boolean,
    apagado: Boolean,
    progreso: Float?,
    disponible: Boolean?,
    tvdb: DeTvdb,
    notaTvdb: MutableState<Double>,
    titulo: String,
    subtitulo: String?,
    enfocado: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Box(
            Modifier
                .size(medidas.anchoCartel, medidas.altoCartel)
                .clip(RoundedCornerShape(10.dp))
                .background(Piel.TARJETA)
                .destello(enfocado)
                .then(if (rutaCartel == null) Modifier.tarjetaDeCristal(RoundedCornerShape(10.dp)) else Modifier)
        ) {
            if (rutaCartel != null) {
                AsyncImage(
                    model = Tmdb.imagen(rutaCartel),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    onState = remember(obra) { { estado: AsyncImagePainter.State -> alEstadoCartel(obra, estado) } },
                    colorFilter = filtro,
                )
            } else {
                Column(
                    Modifier.fillMaxSize().padding(horizontal = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // El tono del icono indica si hay fuentes: sí, no o aún sin saber
                    val tono = when (disponible) {
                        true -> Piel.BORDE
                        false -> Color(0xFF4D4D4D)
                        // Unknown availability uses a tone halfway between the "has sources" and
                        // "no sources" colours.
                        null -> lerp(Piel.BORDE, Color(0xFF4D4D4D), 0.5f)
                    }
                    Icon(Icons.Filled.Movie, contentDescription = null, modifier = Modifier.size(40.dp), tint = tono)
                    // The provider hint only appears when Tmdb is in free mode and TVDB has no
                    // poster either.
                    if (Tmdb.esLibre && sinCartelDeTvdb(tvdb)) {
                        Texto("Sin imagen", 11f, Piel.TENUE, FontWeight.Bold, alineacion = TextAlign.Center)
                        Texto(
                            "Proveedor en Ajustes \u2192 Cuenta \u2192 Conexiones", 10f, Piel.TENUE,
                            alineacion = TextAlign.Center
                        )
                    }
                }
            }

            // The 4K badge appears if any dedicated source for this key reports 4K.
            val hay4k = Dedicados.de(obra.clave).any { it.hay4k }
            if (hay4k) {
                Insignia("4K", Piel.FONDO, Piel.AMARILLO, Modifier.align(Alignment.TopStart).padding(6.dp))
            }

            val esSerie = mostrarTipo && obra.tipo == "serie"
            if (esSerie) {
                Insignia("SERIE", Piel.TEXTO, Color(0xAA000000), Modifier.align(Alignment.TopEnd).padding(6.dp))
            }

            // In the dimmed mode the Nuevo badge is never shown and Nuevos is not consulted.
            val nuevo = if (!apagado) Nuevos.es(obra, Nuevos.LocalModo.current) else false
            if (nuevo) {
                Insignia(
                    Traducir.t("Nuevo"),
                    Color.White,
                    Piel.ROSA,
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(start = 6.dp, top = if (esSerie) 30.dp else 6.dp, end = 6.dp)
                        .luzAlLlegar("nuevo:" + obra.clave, 600L, intensidad = 0.42f, pulsos = 5),
                )
            }

            val vistaEntera = vistaEntera(obra)
            val esta = Biblioteca.esta(obra.clave)
            if (vistaEntera || esta) {
                Row(
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 6.dp, top = if (hay4k) 30.dp else 6.dp, end = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    if (vistaEntera) {
                        Box(
                            Modifier
                                .background(Color(0xCC000000), RoundedCornerShape(12.dp))
                                .border(1.dp, Color(0x6634D399), RoundedCornerShape(12.dp))
                                .padding(5.dp, 3.dp, 5.dp, 3.dp)
                        ) {
                            Icon(Icons.Filled.Visibility, contentDescription = null, modifier = Modifier.size(16.dp), tint = Piel.VERDE)
                        }
                    }
                    if (esta) {
                        Box(
                            Modifier
                                .background(Color(0xCC000000), RoundedCornerShape(12.dp))
                                .border(1.dp, Piel.alfa(Piel.ROSA, 102), RoundedCornerShape(12.dp))
                                .padding(5.dp, 3.dp, 5.dp, 3.dp)
                        ) {
                            Icon(Icons.Filled.Bookmark, contentDescription = null, modifier = Modifier.size(16.dp), tint = Piel.ROSA)
                        }
                    }
                }
            }

            if (progreso != null) {
                Box(
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(6.dp)
                        .fillMaxWidth()
                        .height(5.dp)
                        .background(Color(0x66000000), RoundedCornerShape(3.dp))
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth(progreso.coerceIn(0.02f, 1f))
                            .relleno(obra.clave, progreso.coerceIn(0.02f, 1f))
                            .height(5.dp)
                            .background(Piel.ROSA, RoundedCornerShape(3.dp))
                    )
                }
            }

            // The busy marker only appears while availability is still unknown and a query for
            // this key is in progress.
            if (disponible == null && Disponibles.preguntando(obra.clave)) {
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(6.dp)
                        .size(20.dp)
                        .background(Color(0xB3000000), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // Lightweight mode uses a static icon instead of the animated spinner.
                    if (Rendimiento.ligero) {
                        Icon(Icons.Filled.MoreHoriz, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color(0xEEFFFFFF))
                    } else {
                        CircularProgressIndicator(Modifier.size(12.dp), color = Color(0xEEFFFFFF), strokeWidth = 1.8.dp)
                    }
                }
            }

            // Sin nota propia se usa la guardada aparte; fuera del modo apagado se promedia
            var nota = if (obra.nota > 0.0) obra.nota else notaTvdb.value
            if (!apagado) {
                nota = Notas.media(obra.tipo, obra.tmdb, nota)
            }
            // The rating badge and the progress bar both sit at BottomStart, so the rating is only
            // drawn when there is no progress. A rating of zero means none is shown at all.
            if (nota > 0.0 && progreso == null) {
                val density = LocalDensity.current
                Row(
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(6.dp)
                        .background(Color(0xAA000000), RoundedCornerShape(6.dp))
                        .padding(6.dp, 2.dp, 6.dp, 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Locale.ROOT forces a dot as the decimal separator whatever the device
                    // language is. For example, 7.46 prints as "★ 7.5".
                    Text(
                        String.format(Locale.ROOT, "\u2605 %.1f", nota),
                        color = Piel.TEXTO,
                        fontSize = with(density) { (LocalEscala.current * 11f * 1.05f).sp.toDp().toSp() },
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        // Indices 0 and 1 are the minimum and maximum title lines, and indices 2 and 3 are the
        // same bounds for the subtitle. The list must therefore hold at least four entries.
        val lineas = ReglasAlto.lineasDelPie(filaUnica(), medidas.movil)
        Box(Modifier.padding(start = 5.dp, end = 4.dp)) {
            Texto(
                titulo, 13f, if (apagado) Piel.TENUE else Piel.TEXTO, FontWeight.SemiBold,
                maxLineas = lineas[1], minLineas = lineas[0]
            )
        }
        Box(Modifier.padding(start = 5.dp, end = 4.dp, bottom = 4.dp)) {
            // Without a subtitle, the year is shown in its place.
            Texto(subtitulo ?: obra.anio, 11f, Piel.TENUE, maxLineas = lineas[3], minLineas = lineas[2])
        }
    }
}
