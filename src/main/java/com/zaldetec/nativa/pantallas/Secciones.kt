package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.RelojEnCabecera
import com.zaldetec.nativa.datos.Log
import androidx.compose.runtime.withFrameNanos
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.ConSitio
import com.zaldetec.nativa.nav.Elemento
import com.zaldetec.nativa.nav.ElementoUi
import com.zaldetec.nativa.nav.GrupoUi
import com.zaldetec.nativa.nav.Navegador
import com.zaldetec.nativa.ui.Medidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.aEscala
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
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
import com.zaldetec.nativa.ui.ReglasAlto
import com.zaldetec.nativa.ui.Rendimiento
import com.zaldetec.nativa.ui.Traducir
import com.zaldetec.nativa.ui.destello
import com.zaldetec.nativa.ui.luzAlLlegar
import com.zaldetec.nativa.ui.relleno
import com.zaldetec.nativa.ui.tarjetaDeCristal
import java.util.Locale
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Circle
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.layout.ContentScale
import com.zaldetec.nativa.catalogo.Generos
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.ui.LocalAsoma
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.alAsomar
import org.json.JSONObject
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.HourglassEmpty
import androidx.compose.material.icons.rounded.TravelExplore
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import com.zaldetec.nativa.nav.LocalNav
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Etiqueta
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.nav.NavFilaPartida
import com.zaldetec.nativa.ui.hex
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Vista
import com.zaldetec.nativa.ui.correDeLado
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.graphics.Brush
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.datos.Parental
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.ui.AlinearFilas
import com.zaldetec.nativa.ui.rememberFilasArriba
import com.zaldetec.nativa.ui.sombraSobreRosa
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.ColumnScope
import com.zaldetec.nativa.ui.DentroDeFilas
import com.zaldetec.nativa.ui.FilasArriba
import com.zaldetec.nativa.ui.FinDeFilas
import com.zaldetec.nativa.ui.correVertical
import com.zaldetec.nativa.ui.hueco
import com.zaldetec.nativa.ui.rebote
import com.zaldetec.nativa.ui.vistaDeFilas
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.onSizeChanged
import com.zaldetec.nativa.nav.NavRejilla
import androidx.compose.ui.layout.layout
import com.zaldetec.nativa.datos.Red
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.catalogo.Logo
import com.zaldetec.nativa.nav.Grupo
import com.zaldetec.nativa.nav.Nodo
import com.zaldetec.nativa.ui.Trailer
import com.zaldetec.nativa.catalogo.ImagenesTvdb
import com.zaldetec.nativa.ui.FormaActual
import com.zaldetec.nativa.datos.ListasSeg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import com.zaldetec.nativa.catalogo.Fuente
import com.zaldetec.nativa.ui.FondoEntero
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.material.icons.filled.Tune
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.focus.onFocusChanged
import com.zaldetec.nativa.datos.Progreso
import com.zaldetec.nativa.telegram.Bots
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import com.zaldetec.nativa.R
import com.zaldetec.nativa.ui.FormaApp
import com.zaldetec.nativa.ui.ImagenApp
import com.zaldetec.nativa.ui.LocalApp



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
                .size(medidas.anchoCartel.dp, medidas.altoCartel.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Piel.TARJETA)
                .destello(enfocado)
                .then(if (rutaCartel == null) Modifier.tarjetaDeCristal(RoundedCornerShape(10.dp)) else Modifier)
        ) {
            if (rutaCartel != null) {
                AsyncImage(
                    model = Tmdb.imagen(rutaCartel, "w342", false),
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
                        .luzAlLlegar("nuevo:" + obra.clave, 600L, alpha = 0.42f),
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



@Composable
internal fun CartelDeArchivo(
    obra: Obra,
    onClick: () -> Unit,
    onSeleccionado: () -> Unit,
    onLargo: () -> Unit,
) {
    val medidas = LocalMedidas.current
    Enfocable(
        obra.titulo,
        modifier = Modifier.width(medidas.anchoCartel.dp).then(if (LocalAsoma.current) Modifier.alAsomar() else Modifier),
        10.dp,
        alPulsar = onClick,
        alMenu = onLargo,
        alEnfocar = onSeleccionado,
    ) { enfocado ->
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The glass card look is applied only when there is no poster image.
            Box(
                Modifier.size(medidas.anchoCartel.dp, medidas.altoCartel.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Piel.TARJETA)
                    .destello(enfocado)
                    .then(
                        if (obra.cartel == null) Modifier.tarjetaDeCristal(
                            RoundedCornerShape(10.dp)
                        ) else Modifier
                    )
            ) {
                if (obra.cartel != null) {
                    AsyncImage(
                        model = Tmdb.imagen(obra.cartel, "w342", false),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    Icon(
                        Icons.Filled.Movie, contentDescription = null,
                        tint = Piel.BORDE, modifier = Modifier.size(40.dp).align(Alignment.Center)
                    )
                }
            }
            Box(Modifier.padding(start = 5.dp, end = 4.dp, bottom = 4.dp)) {
                Texto(obra.titulo, 13f, Piel.TEXTO, FontWeight.SemiBold, maxLineas = 3)
            }
        }
    }
}

/** Estado de emisión de TMDB con su texto en castellano. */
internal val ESTADOS = mapOf(
    "Returning Series" to "En emisión",
    "Ended" to "Finalizada",
    "Canceled" to "Cancelada",
    "In Production" to "En producción",
    "Planned" to "Planificada",
    "Pilot" to "Piloto",
)

/**
 * Provee a [contenido] unas medidas con los carteles reducidos según el ajuste que pida
 * la cabecera; sin cabecera o con ajuste de 1 o más se dejan las medidas tal cual.
 */
@Composable
fun CartelesQueCaben(contenido: @Composable () -> Unit) {
    val base = LocalMedidas.current
    val ajustes = LocalHuecoCabecera.current
    // Without a HuecoCabecera provider, the factor defaults to 1, so the measures pass through as
    // they are.
    val factor = ajustes?.ajusteCarteles(base, LocalDensity.current.density) ?: 1f
    // Posters are only ever shrunk, never enlarged: a factor of 1 or more keeps the base measures
    // unchanged.
    val escala = remember(base, factor) {
        if (factor >= 1f) base else base.conCarteles(factor)
    }
    CompositionLocalProvider(LocalMedidas provides escala, contenido)
}

@Composable
fun DatosDeObra(obra: Obra?, detalle: JSONObject?, conGeneros: Boolean) {
    // With no Obra, nothing is drawn at all.
    if (obra == null) return
    val partes = mutableListOf<String>()

    // optString returns "" for a missing key, and ifEmpty turns that into null so the Obra's own
    // date is used instead.
    val fecha = detalle?.optString(if (obra.tipo == "pelicula") "release_date" else "first_air_date")
        ?.ifEmpty { null } ?: obra.fecha
    // Only the first four characters, the year, are shown; anything shorter is dropped rather than
    // shown partially.
    fecha.takeIf { it.length >= 4 }?.let { partes.add(it.take(4)) }

    if (obra.tipo == "serie") {
        // A missing or zero season count adds nothing; exactly 1 uses the singular form.
        detalle?.optInt("number_of_seasons", 0)?.takeIf { it > 0 }?.let {
            partes.add(if (it == 1) "1 temporada" else "$it temporadas")
        }
    } else {
        detalle?.optInt("runtime", 0)?.takeIf { it > 0 }?.let {
            // Runtimes of an hour or more get zero-padded minutes, so 125 becomes "2 h 05 min" and
            // 60 becomes "1 h 00 min"; anything under 60, such as 45, stays "45 min".
            partes.add(if (it >= 60) "${it / 60} h ${"%02d".format(it % 60)} min" else "$it min")
        }
    }
    if (conGeneros) {
        val generos = Generos.deFicha(detalle, obra.tipo, 3)
        if (generos.isNotEmpty()) partes.add(generos.joinToString(" · "))
    }

    val densidad = LocalDensity.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Tamaño fijo: no sigue la escala de fuente del sistema.
        Text(
            partes.joinToString("   ·   ") { Traducir.t(it) },
            color = Color(0xDDFFFFFF), fontSize = (15f / densidad.fontScale).sp, maxLines = 1,
        )
        // A missing or unlisted status reads as "" or an unknown key, so the map gives null and no
        // status badge is drawn.
        val estadoCru = if (obra.tipo == "serie") ESTADOS[detalle?.optString("status")] else null
        if (estadoCru != null) {
            // This compares against the Spanish values in ESTADOS, so editing those texts changes
            // which statuses get the green colour.
            val enEmision = estadoCru == "En emisión" || estadoCru == "En producción"
            val colorEstado = if (enEmision) Piel.VERDE else Piel.ROSA
            Text("   ·   ", color = Color(0xDDFFFFFF), fontSize = (15f / densidad.fontScale).sp)
            Icon(
                Icons.Filled.Circle, null,
                tint = colorEstado, modifier = Modifier.size(9.dp),
            )
            Text(
                "  ${Traducir.t(estadoCru)}",
                color = colorEstado, fontSize = (15f / densidad.fontScale).sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}


@Composable
fun EtiquetaDisponible(
    tipo: String,
    id: String,
    verdeSiConfirmada: Boolean = true,
    alPulsar: Boolean = true,
) {
    // Clave del título: "movie/<id>" o "tv/<id>".
    val clave = "${if (tipo == "pelicula") "movie" else "tv"}/$id"
    val tieneEnlaces = hayEnlaces(tipo)
    if (!tieneEnlaces && Disponibles.estado(tipo, id) == false) {
        // Sin enlaces y ya se sabe que no está disponible.
        Etiqueta("No disponible", Piel.TENUE, Color(0x22FFFFFF),
            Icons.Rounded.VisibilityOff)
    } else if (Dedicados.tengo(clave)) {
        // Está en los servidores dedicados: no hace falta comprobar nada.
        if (verdeSiConfirmada) {
            Etiqueta("Disponible", Piel.VERDE, Color(0x1A34D399), Icons.Rounded.CheckCircle)
        }
    } else {
        when (Disponibles.estado(tipo, id)) {
            true -> {
                Etiqueta("Disponible", Piel.VERDE, Color(0x1A34D399), Icons.Rounded.CheckCircle)
            }
            false -> {
                Etiqueta("No disponible", Piel.TENUE, Color(0x22FFFFFF),
                    Icons.Rounded.VisibilityOff)
            }
            null -> {
                // Todavía no se sabe: se pregunta solo o a petición del usuario.
                val obra = remember(clave) {
                    // Only type and id carry data. It is remembered per key, so pedir and the
                    // dispose callback receive the same object.
                    Obra(tipo, id, "", null, null, "", 0.0, 0, 0.0, "", emptyList(), "")
                }
                val solo = preguntaSolo()
                // 0 means not asked yet. Automatic mode starts at 1 and fires the query on the
                // first composition.
                val pedir = remember(clave) { mutableStateOf(if (solo) 1 else 0) }
                // Keyed on the counter, so each press disposes the previous query and starts a new
                // one. onDispose also runs when the label leaves the screen.
                if (pedir.value > 0) DisposableEffect(clave, pedir.value) {
                    // A value of 1 is the automatic query, and any later press raises it past 1.
                    // So unraveling is asked for whenever the query comes from the user, or
                    // whenever automatic querying is off.
                    Disponibles.pedir(obra, !solo || pedir.value > 1)
                    onDispose { etiquetaDisponibleAlSalir(obra) }
                }
                val comprobando = Disponibles.preguntando(clave)
                // Se preguntó, pero la respuesta no aclaró nada.
                val enDuda = !comprobando && Disponibles.enDuda(clave)
                if (enDuda) Etiqueta("No se ha podido saber", Piel.TENUE,
                    Color(0x22FFFFFF), Icons.Rounded.HourglassEmpty)
                // In automatic mode with no doubt, only the checking label is shown, and nothing
                // once it ends.
                if (solo && !enDuda) {
                    if (comprobando)
                        Etiqueta("Comprobando…", Piel.TENUE, Color(0x22FFFFFF), pendiente = true)
                } else if (!alPulsar) Etiqueta(
                    if (comprobando) "Comprobando…" else "Comprobar disponibilidad",
                    Piel.AMARILLO, Color(0x22FFC107), Icons.Rounded.TravelExplore, pendiente = comprobando)
                else NavFila(nombre = "disponibilidad", sinEntrada = true) {   // al entrar en la página, el foco no empieza aquí
                    Boton(
                        if (pedir.value > 0 && comprobando) "Comprobando…" else "Comprobar disponibilidad",
                        { if (!comprobando) pedir.value += 1 },
                        icono = Icons.Rounded.TravelExplore, estilo = Estilo.CONTORNO,
                        etiqueta = "Comprobar disponibilidad", colorTexto = Piel.AMARILLO,
                    )
                }
            }
        }
    }
    val nav: Navegador = LocalNav.current
    // This is true once the state is known, either true or false. The effect reruns when that
    // changes.
    val dudosa = Disponibles.estado(tipo, id) != null
    LaunchedEffect(dudosa) { etiquetaDisponibleEfecto(dudosa, nav) }
}


@Composable
fun FilaDeNotas(tipo: String?, tmdb: String?, nota: Double) {
    val orden = Notas.elegidas()
    // A null color means each source keeps its own color from Notas.COLOR.
    val color = if (Ajustes.si("notas_sin_color")) Piel.NOTAS_TEMA else null
    if (tipo != null && tmdb != null) {
        // Read so the row recomposes once the notes for this title arrive.
        val llegó = Notas.llegadas["mdblist:${if (tipo == "pelicula") "movie" else "tv"}/$tmdb"]
        LaunchedEffect(tipo, tmdb) {
            if (Notas.faltan(tipo, tmdb)) Notas.deMdblist(tipo, tmdb)
        }
    }
    val map = mutableMapOf<String, String>()
    if (tipo != null && tmdb != null) Notas.sabidas(tipo, tmdb)?.first?.let { map.putAll(it) }
    // Fetched notes may carry their own "tmdb" entry; it is always dropped so the caller's nota is
    // the only tmdb value, and a nota of zero or less shows no tmdb entry at all.
    map.remove("tmdb")
    // Locale.ROOT keeps a dot as the decimal separator whatever the device language, so 7.46 shows
    // as "7.5".
    if (nota > 0) map["tmdb"] = String.format(Locale.ROOT, "%.1f", nota)
    // Order follows Notas.elegidas(); keys with no value or an empty one are skipped, which is
    // what makes the later map[clave]!! hold.
    val claves = orden.filter { !map[it].isNullOrEmpty() }
    // With nothing to show, no background box is drawn.
    if (claves.isEmpty()) return
    val density = LocalDensity.current
    Box(
        modifier = Modifier
            .background(Color(0x59000000), RoundedCornerShape(8.dp))
            .padding(start = 10.dp, top = 4.dp, end = 12.dp, bottom = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) { NavFilaPartida(espacio = 8.dp) {
        claves.forEachIndexed { i, clave ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The divider goes only between entries, never before the first.
                if (i > 0) Box(Modifier.size(1.dp, 14.dp).background(Piel.SEPARADOR))
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconoDeNota(clave, color)
                    Text(
                        map[clave]!!,
                        color = color ?: hex(Notas.COLOR[clave] ?: 0xFFFFFFFF),
                        fontWeight = FontWeight.Bold,
                        // Fixed size that ignores the system font scale.
                        fontSize = (12f / density.fontScale).sp,
                    )
                }
            }
        }
    }}
}


/** Hueco de la cabecera, al que las filas dan su posición y su alto. */
val LocalHuecoCabecera = compositionLocalOf<HuecoCabecera?> { null }

// Una sección en una sola fila que se desliza en horizontal.
@Composable
private fun FilaUnica(app: App, seccion: EstadoSeccion, cabecera: Cabecera, catalogo: Catalogo, pideMas: suspend CoroutineScope.() -> Unit) {
    val m = LocalMedidas.current
    val scope = rememberCoroutineScope()
    // Con cabecera, la fila le pasa su posición y su alto.
    val hueco = LocalHuecoCabecera.current
    // Only with a cabecera: unbounded height lets the row measure its full height from the top,
    // which is then reported with its position.
    val ineluible = if (hueco != null) Modifier.wrapContentHeight(Alignment.Top, true)
        .onGloballyPositioned { c -> hueco.filasEn(c); hueco.filaMide(c.size.height.toFloat()) }
    else Modifier
    // The cabecera modifiers come after the -14dp offset, so the reported position includes that
    // shift.
    Column(Modifier.fillMaxWidth().offset(y = (-14).dp).then(ineluible)) {
        // The spinner shows only before the first items arrive; after that the CajaVerMas shows
        // the search.
        if (seccion.obras.isEmpty() && seccion.buscando) { Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(aEscala(34f)), color = Piel.ROSA, strokeWidth = 3.dp) } }
        // A finished search with no items shows a message, and only when a lista is set.
        if (seccion.obras.isEmpty() && !seccion.buscando && seccion.lista != null) {
            val texto = when {
                catalogo.fuente == "tmdb" && catalogo.orden != "subidas" -> "No hay nada que enseñar con estos filtros."
                else -> "Este catálogo sale de tus addons: llegará con ellos."
            }
            Box(Modifier.padding(start = m.margen.dp)) {
                Texto(texto, tamano = 14f, color = Piel.TENUE)
            }
        }
        Box(Modifier.fillMaxWidth().correDeLado("fila única|${catalogo.id}")) {
            NavFila(
                modifier = Modifier.padding(horizontal = (m.margen * 2).dp),
                nombre = "rejilla",
                espacio = m.sepCartel.dp,
                alineacion = Alignment.Top,
            ) {
                seccion.obras.forEach { o ->
                    key(o.clave) {
                        CompositionLocalProvider(Nuevos.LocalModo provides Nuevos.modoDe(catalogo)) {
                            Cartel(o, onClic = { app.ir(Vista.Ficha(o.tipo, o.tmdb)) }, onFoco = { cabecera.obra = o })
                        }
                    }
                }
                // There is no "ver más" on an empty row, nor once the search is over and hayMas is
                // false.
                if (seccion.obras.isNotEmpty() && (seccion.buscando || seccion.hayMas)) {
                    key(catalogo.id) {
                        // A tap during a search is ignored, so only one pideMas runs at a time.
                        CajaVerMas(seccion.buscando) { if (!seccion.buscando) scope.launch { pideMas() } }
                    }
                }
            }
        }
    }
}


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


// Tamaño en sp que no crece con la escala de fuente del sistema.
@Composable
private fun IconoDeNotaEtiqueta(color: Color?, density: Density, s: String, f: Long, f2: Color = Color.White, en: Float = 8f)
= Box(
    Modifier
        .then(
            if (color != null) Modifier.border(1.dp, color, RoundedCornerShape(3.dp))
            else Modifier.background(hex(f), RoundedCornerShape(3.dp))
        )
        .padding(horizontal = 3.dp)
) {
    // Dividing by fontScale cancels the system scale. With en = 8 and fontScale 1.25 this gives
    // 6.4 sp, which still renders as 8 sp.
    Text(
        s,
        color = color ?: f2,
        fontSize = (en / density.fontScale).sp,
        fontWeight = FontWeight.Black
    )
}

/**
 * Tinted with the fixed hex colour when no colour is given.
 */
@Composable private fun IconoDeNotaPersona(color: Color?)
= Icon(
    imageVector = Icons.Default.Person,
    contentDescription = null,
    tint = color ?: hex(0xFFFFCC34),
    modifier = Modifier.size(11.dp)
)

@Composable private fun Insignia(s: String, f: Color, f2: Color, modifier: Modifier) {
    val density = LocalDensity.current
    Box(
        modifier
            .background(f2, RoundedCornerShape(5.dp))
            .padding(horizontal = 5.dp, vertical = 1.dp)
    ) {
        val tamano = if (s == "4K") 11f else 10f
        // With escala 1, "4K" gets 11 × 1.05 = 11.55 sp before the fontScale division, and other
        // labels get 10.5 sp.
        Text(
            s,
            color = f,
            fontSize = (LocalEscala.current * tamano * 1.05f / density.fontScale).sp,
            fontWeight = if (s== "4K") FontWeight.ExtraBold else FontWeight.Bold,
            style = if (f2 == Piel.ROSA) TextStyle(shadow = sombraSobreRosa()) else TextStyle.Default
        )
    }
}


// Pantalla de una sección en filas, con el cartel de cabecera arriba.
@Composable private fun PantallaFilasDeSeccion(app: App, s: String, catalogos: List<Catalogo>, icono: String) {
    val medidas = LocalMedidas.current
    val cabecera = remember { Cabecera() }
    SeguirAlCartel(cabecera)
    // Keyed on the catalog ids, so the search restarts only when the set of ids changes, not when
    // an equal list is rebuilt.
    LaunchedEffect(catalogos.map { it.id }) {
        // Busca, hasta 100 veces y cada 300 ms, la primera obra permitida para el cartel.
        repeat(100) {
            // Stops as soon as a cartel is set. After 100 tries (about 30 s) it gives up and
            // leaves obra null.
            if (cabecera.obra != null) return@LaunchedEffect
            // Catalogs are tried in list order and the first permitted obra wins. "mi_lista" takes
            // it from the saved items instead of from its row.
            catalogos.firstNotNullOfOrNull { cat ->
                if (cat.especial == "mi_lista") Biblioteca.guardados.asSequence()
                    .map { guardado -> Catalogos.obraDe(guardado) }
                    .firstOrNull { Parental.permitida(it) }
                else filaDe("cat:" + cat.id).obras.firstOrNull { Parental.permitida(it) }
            }?.let { cabecera.obra = it }
            // Waits before retrying when no catalog yielded a permitted obra.
            delay(300)
        }
    }
    // Hueco de cabecera compartido por las filas; se renueva al cambiar las medidas.
    val cabeceraFila = remember(medidas) { HuecoCabecera() }
    CompositionLocalProvider(LocalHuecoCabecera provides cabeceraFila) {
    NavColumna(Modifier.fillMaxSize(), s) {
        // En el celular ni cabecera ni barra del título.
        if (!medidas.movil) {
            CabeceraCatalogo(app, cabecera, icono)
            BarraDelTitulo(app, icono)
        }
        val arriba = rememberFilasArriba()
        AlinearFilas(arriba) {
            ContenidoDeSeccion(cabeceraFila, arriba, s, medidas, app, icono, catalogos, cabecera)
        }
    }
    }
}



/** Filas de una sección dentro de la columna: ocupan el resto del alto y avisan de dónde quedan. */
@Composable
internal fun ColumnScope.ContenidoDeSeccion(
    cabecera: HuecoCabecera,
    losArriba: FilasArriba?,
    seccion: String,
    m: Medidas,
    app: App,
    grupo: String,
    catalogos: List<Catalogo>,
    snav: Cabecera,
) {
    // Takes all height left in the column and reports its placement to the header slot.
    val vista = Modifier
        .weight(1f)
        .onGloballyPositioned { cabecera.filasEn(it) }
        .fillMaxWidth()
        .then(vistaDeFilas(losArriba))
        .rebote()
        .correVertical("sección")
        .hueco()
    Box(vista) {
        DentroDeFilas(losArriba) { ContenidoCarteles(seccion, m, app, grupo, catalogos, losArriba, snav) }
    }
}

@Composable
private fun ContenidoCarteles(
    seccion: String,
    m: Medidas,
    app: App,
    grupo: String,
    catalogos: List<Catalogo>,
    losArriba: FilasArriba?,
    snav: Cabecera,
) {
    CartelesQueCaben { ContenidoNav(seccion, m, app, grupo, catalogos, losArriba, snav) }
}

@Composable
private fun ContenidoNav(
    seccion: String,
    m: Medidas,
    app: App,
    grupo: String,
    catalogos: List<Catalogo>,
    losArriba: FilasArriba?,
    snav: Cabecera,
) {
    NavColumna(nombre = "filas de $seccion", espacio = 6.dp) {
        ContenidoFilas(m, app, grupo, catalogos, losArriba, snav, this)
    }
}

@Composable
private fun ContenidoFilas(
    m: Medidas,
    app: App,
    seccion: String,
    catalogos: List<Catalogo>,
    losArriba: FilasArriba?,
    snav: Cabecera,
    columna: ColumnScope,
) {
    if (m.movil) BarraDelTitulo(app, seccion)
    // With no catalogues the hint is shown, but the row list is still composed with an empty list.
    if (catalogos.isEmpty()) {
        Box(Modifier.padding(start = m.margen.dp, top = 12.dp, end = m.margen.dp), Alignment.TopStart) {
            Texto("No hay nada que enseñar aquí: elige los catálogos de esta sección en Ajustes → Contenido → Catálogos.", 14f, Piel.TENUE)
        }
    }
    // Choosing a collection or a work only writes it into snav; navigation follows from that
    // state.
    FilasDeCatalogos(
        app = app,
        catalogos = catalogos.map { it to it.nombre },
        mezclarTipos = false,
        onColeccion = { id, nombre -> snav.coleccion = id to nombre },
        onCartel = { obra -> snav.obra = obra },
    )
    FinDeFilas(losArriba)
}

/** Contenido de una sección abierta: sus carteles. */
@Composable
fun PantallaRejilla(app: App, catalogo: Catalogo, seccion: String, enPortada: Boolean, porInicio: Catalogo? = null) {
    val m = LocalMedidas.current
    val huella = Catalogos.huella(catalogo)
    // A new state object is made whenever the id, Catalogos.cambiados or huella changes; it then
    // starts with no works, so the effect below loads it.
    val estado = remember(catalogo.id, Catalogos.cambiados, huella) { estadoDe(catalogo.id) }
    // Keyed only on the id, so navigation state survives huella and version changes of the same
    // catalogue.
    val snav = remember(catalogo.id) { Cabecera() }
    val alcance = rememberCoroutineScope()
    val unica = filaUnica()
    val version = versionDeCatalogo(catalogo)
    LaunchedEffect(catalogo.id, version, huella) {
        // Skip the reload when works are already loaded for this same version, so a restart caused
        // only by a changed huella keeps the current rows.
        if (estado.obras != null && estado.version == version) return@LaunchedEffect   // sin nada nuevo, se queda como está
        CargaRejilla(estado, version, catalogo, unica, snav, enPortada, app)()
        // Cleared only after a load, never on the early-return path.
        snav.volver = false
    }
    SeguirAlCartel(snav)
    // Remembered on m, so a change in Medidas gives a new HuecoCabecera.
    CompositionLocalProvider(LocalHuecoCabecera provides remember(m) { HuecoCabecera() }) {
        NavColumna(Modifier.fillMaxSize(), nombre = catalogo.tipo) {
            // On wide layouts the header and title sit above the scrolling rows; on mobile the
            // title scrolls with them instead, so it is never drawn twice.
            if (!m.movil) {
                CabeceraCatalogo(app, snav, seccion)
                BarraDelTitulo(app, seccion)
            }
            val losArriba = rememberFilasArriba()
            CartelesQueCaben {
                if (unica) FilaUnica(app, estado, snav, catalogo) { TraerQuince(catalogo, estado)() }
                else AlinearFilas(losArriba) {
                    // La rejilla de la sección, con la fila del catálogo de Inicio encima si se llegó desde él.
                    pantallaRejillaContenido(this, LocalHuecoCabecera.current!!, losArriba, m, porInicio, estado,
                        catalogo, app, seccion, snav, alcance)
                }
            }
        }
    }
}


@Composable
private fun pantallaRejillaContenido(
    colScope: ColumnScope,
    huecoCabecera: HuecoCabecera,
    arriba: FilasArriba?,
    medidas: Medidas,
    catalogo: Catalogo?,
    seccion: EstadoSeccion,
    catalogoFiltro: Catalogo,
    app: App,
    titulo: String,
    cabecera: Cabecera,
    scopeRejilla: kotlinx.coroutines.CoroutineScope,
) {
    with(colScope) {
        Box(
            Modifier
                .weight(1f)
                .onGloballyPositioned { c -> huecoCabecera.filasEn(c) }
                .fillMaxWidth()
                .then(vistaDeFilas(arriba))
                .rebote()
                .correVertical("catálogo")
                .hueco(),
        ) {
            DentroDeFilas(arriba) {
                contenidoCabecera(
                    medidas, catalogo, seccion, catalogoFiltro, arriba, app, titulo, cabecera,
                    scopeRejilla, huecoCabecera,
                )
            }
        }
    }
}

// Barra del título (sólo en móvil), fila del catálogo, estados vacíos y la rejilla de obras.
@Composable
private fun contenidoCabecera(
    medidas: Medidas,
    catalogo: Catalogo?,
    seccion: EstadoSeccion,
    catalogoFiltro: Catalogo,
    arriba: FilasArriba?,
    app: App,
    titulo: String,
    cabecera: Cabecera,
    scopeRejilla: kotlinx.coroutines.CoroutineScope,
    huecoCabecera: HuecoCabecera,
) {
    Column(
        Modifier
            .padding(start = medidas.margen.dp, end = medidas.margen.dp, bottom = 24.dp),
    ) {
        // La barra del título sólo se compone en móvil; va desplazada contra el margen.
        if (medidas.movil) {
            // Shifted left by the column margin so the bar starts at the outer edge rather than
            // inside the padding.
            Box(Modifier.padding(bottom = 10.dp).offset(x = (-medidas.margen).dp)) {
                BarraDelTitulo(app, titulo)
            }
        }
        catalogo?.let { cat ->
            Box(Modifier.offset(x = (-medidas.margen).dp)) {
                FilasDeCatalogos(
                    app, listOf(cat to cat.nombre), false,
                    { s, s1 -> cabecera.coleccion = Pair(s, s1) },
                    { o -> cabecera.obra = o },
                )
            }
        }
        // Estados del catálogo.
        if (seccion.obras.isEmpty() && seccion.buscando) {
            Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    Modifier.size(aEscala(34f)), color = Piel.ROSA, strokeWidth = 3.dp,
                    trackColor = Color.Transparent, strokeCap = StrokeCap.Butt,
                )
            }
        }
        // The empty message waits until lista is non-null and nothing is loading, so it never
        // flashes before the first result.
        if (seccion.obras.isEmpty() && !seccion.buscando && seccion.lista != null) {
            Texto(
                if (catalogoFiltro.fuente == "tmdb" && catalogoFiltro.orden != "subidas")
                    "No hay nada que enseñar con estos filtros."
                else "Este catálogo sale de tus addons: llegará con ellos.",
                14f, Piel.TENUE,
            )
        }
        NavRejilla(
            nombre = "rejilla",
            hueco = medidas.sepCartel.dp,
        ) {
            for (obra in seccion.obras) {
                // Each card is keyed by its work's clave, so appended pages keep existing cards'
                // state; two works sharing a clave would collide.
                key(obra.clave) {
                    // The same mode, derived from catalogoFiltro, is provided to every card.
                    CompositionLocalProvider(Nuevos.LocalModo provides Nuevos.modoDe(catalogoFiltro)) {
                        tarjetaObra(huecoCabecera, obra, cabecera, app)
                    }
                }
            }
            // "Ver más" appears only once some works exist and there is another page or a load in
            // progress. With an empty list, the spinner above covers the loading state.
            if (seccion.obras.isNotEmpty() && (seccion.hayMas || seccion.buscando)) {
                // Keyed by catalogue id, so switching catalogue gives the box fresh state instead
                // of reusing the previous one.
                key(catalogoFiltro.id) {
                    CajaVerMas(seccion.buscando) { cargarMasObras(seccion, scopeRejilla, catalogoFiltro) }
                }
            }
        }
        // Closes the rows opened by DentroDeFilas around this content.
        FinDeFilas(arriba)
    }
}

// Cartel de una obra de la rejilla; su alto se comunica al hueco de la cabecera.
@Composable
private fun tarjetaObra(
    huecoCabecera: HuecoCabecera,
    o: Obra, cabecera: Cabecera, app: App,
) {
    // Every card reports its height to huecoCabecera.
    Box(
        Modifier
            .onSizeChanged { sz ->
                huecoCabecera.filaMide(sz.height.toFloat())
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Cartel(
            obra = o,
            onClic = { seleccionarObra(cabecera, o) },
            onLargo = { abrirFicha(app, o) },
            onFoco = {},
        )
    }
}

private fun seleccionarObra(cabecera: Cabecera, o: Obra) { cabecera.obra = o }

// Abre la ficha de la obra.
private fun abrirFicha(app: App, o: Obra) {
    app.ir(Vista.Ficha(o.tipo, o.tmdb))
}

// Pide más obras del catálogo si no hay ya una búsqueda en curso.
private fun cargarMasObras(seccion: EstadoSeccion, scope: kotlinx.coroutines.CoroutineScope, catalogo: Catalogo) {
    // Guard against a second concurrent load: tapping "ver más" while a page is still loading does
    // nothing, so the same page is never requested twice.
    if (seccion.buscando) return
    scope.launch { TraerQuince(catalogo, seccion)() }
}


/** Trae datos de la sección para la rejilla; el resultado se descarta. */
private suspend fun pantallaRejillaTraer(catalogo: Catalogo, seccion: EstadoSeccion, i: Int) {
    traerDeSeccion(catalogo, seccion, i)
}

/**
 * Una sección del índice (Películas/Series). Los catálogos locales solo entran si
 * [conLocal] acepta su tipo.
 */
@Composable
fun PantallaSeccion(app: App, seccion: String) {
    val catalogos = Catalogos.deLaSeccion(Catalogos.leer(), seccion)
        .filter { !Catalogos.esLocal(it) || conLocal(it.tipo) }
    // Any seccion other than "pelicula" gets the "Series" title.
    val titulo = if (seccion == "pelicula") "Películas" else "Series"
    // campos holds the local catalogs and sueltos the rest. Both lists keep their original order.
    val (campos, sueltos) = catalogos.partition { Catalogos.esLocal(it) }

    // Sin conexión y sin catálogos que mostrar: aviso en vez de una pantalla vacía.
    if (Red.sinConexion && catalogos.isEmpty()) { SinConexionVacia(); return }

    // Un único catálogo no local y no especial: su rejilla, con el primer local (si lo hay) aparte.
    val unico = sueltos.singleOrNull()
    // This check runs before the single-local check. With filaUnica() and local catalogs present,
    // it falls through to the row layout.
    if (unico != null && unico.especial == null &&
        (campos.isEmpty() || !filaUnica())
    ) {
        PantallaRejilla(app, unico, titulo, false, campos.firstOrNull()); return
    }
    // Un solo catálogo y es local: su rejilla dentro de la sección
    if (catalogos.size == 1 && Catalogos.esLocal(catalogos[0])) {
        PantallaRejilla(app, catalogos[0], titulo, false); return
    }
    PantallaFilasDeSeccion(app, seccion, catalogos, titulo)
}

/**
 * "Ver todo" → rejilla paginable de UN catálogo. Si el catálogo no existe, vuelve atrás
 * en vez de dejar la pantalla vacía.
 */
@Composable
fun PantallaVerTodo(app: App, catalogoId: String) {
    val cat = Catalogos.leer().deId(catalogoId)
    // Keyed on catalogoId, so atras() fires once per missing id rather than on every
    // recomposition.
    if (cat == null) { LaunchedEffect(catalogoId) { app.atras() }; return }
    PantallaRejilla(app, cat, cat.nombre, true)
}

/**
 * Con [filaUnica] pinta el contenido en una fila a todo el ancho; si no, en una rejilla.
 */
@Composable
fun RejillaOFila(
    titulo: String,
    paginable: Boolean = false,
    clave: String? = titulo,
    contenido: @Composable () -> Unit,
) {
    val medidas = LocalMedidas.current
    val margen = 8.dp
    if (filaUnica()) {
        Box(
            Modifier
                .fillMaxWidth()
                // Con ancho acotado, mide el hijo con el margen extra a ambos lados y lo
                // desplaza a la izquierda para que la fila ocupe también los márgenes.
                .layout { measurable, constraints ->
                    val px = margen.roundToPx()
                    // Unbounded width cannot be widened, so the child is measured and placed
                    // unchanged.
                    if (!constraints.hasBoundedWidth) {
                        val placeable = measurable.measure(constraints)
                        layout(placeable.width, placeable.height) { placeable.place(0, 0) }
                    } else {
                        val extra = px * 2
                        val placeable = measurable.measure(
                            constraints.copy(
                                minWidth = constraints.minWidth + extra,
                                maxWidth = constraints.maxWidth + extra,
                            )
                        )
                        // With margen 8.dp at density 2, px is 16 and extra is 32. A 400 px max
                        // width measures the child at up to 432 px but reports 400, and placing it
                        // at -16 makes it span -16..416.
                        layout(placeable.width - extra, placeable.height) { placeable.place(-px, 0) }
                    }
                }
                .correDeLado("fila $clave")
        ) {
            // The inner padding keeps the first and last items on the original edge, while
            // scrolled content still reaches the widened margins.
            NavFila(
                Modifier.padding(horizontal = margen),
                titulo,
                paginable,
                espacio = medidas.sepCartel.dp,
                alineacion = Alignment.Top,
            ) { contenido() }
        }
    } else {
        // LocalAsoma is only provided as true in the grid branch, not in the row.
        CompositionLocalProvider(LocalAsoma provides true) {
            NavRejilla(
                nombre = titulo,
                hueco = medidas.sepCartel.dp,
                recorrible = paginable,
            ) { contenido() }
        }
    }
}


/** Tras una breve pausa carga la ficha completa, el logo y el tráiler de la obra del cartel;
 *  descarta el resultado si la obra cambió entretanto. */
@Composable
fun SeguirAlCartel(cabecera: Cabecera) {
    androidx.compose.runtime.LaunchedEffect(cabecera.obra) {
        val obra = cabecera.obra ?: return@LaunchedEffect
        // The cached record is shown at once, and the previous work's logo and trailer are cleared
        // so they never sit under the new title.
        cabecera.ficha = Tmdb.ficha(obra.clave)
        cabecera.logo = null
        cabecera.trailer = null
        // Pause so that quickly moving across posters does not fire three lookups per poster. A
        // change of work restarts the effect.
        kotlinx.coroutines.delay(250)
        // Skip the lookups if the banner has moved on during the pause.
        if (cabecera.obra != obra) return@LaunchedEffect
        val f = Tmdb.traer(obra.clave)
        val l = Tmdb.logo(obra.clave)
        // The trailer lookup uses the original language from the full record, or an empty string
        // when there is none.
        val tl = Tmdb.trailer(obra.clave, f?.optString("original_language") ?: "")
        // The three calls take time, so check again before writing, or a slow reply could
        // overwrite the banner of a newer work.
        if (cabecera.obra != obra) return@LaunchedEffect
        cabecera.ficha = f
        cabecera.logo = l
        cabecera.trailer = tl
    }
}

/** Sin conexión y sin nada en Local: explica cómo guardar obras para verlas sin conexión. */
@Composable
fun SinConexionVacia() {
    val m = LocalMedidas.current
    Column(
        Modifier.fillMaxSize().padding(start = m.margen.dp, top = 40.dp, end = m.margen.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Texto("Sin conexión", if (m.movil) 24f else 30f, Piel.TEXTO, FontWeight.ExtraBold)
        Texto(
            if (m.tv) "No hay nada guardado en Local. Lo que guardes (mantén OK en un enlace → «Añadir a Local») se podrá ver aquí sin conexión."
            else "No hay nada guardado en Local. Lo que guardes (mantén pulsado un enlace → «Añadir a Local») se podrá ver aquí sin conexión.",
            15f, Piel.TENUE,
        )
    }
}

/** El nombre de la portada como logo de TMDB cuando lo hay, como texto en negrita si no.
 *  `adaptar` ajusta el logo al alto disponible y lo alinea abajo a la izquierda. */
@Composable
fun TituloOLogo(
    nombre: String, logo: Logo?, sp: Float, ancho: Dp, maxAlto: Dp, centrado: Boolean = false, adaptar: Boolean = false,
) {
    val esc = LocalEscala.current
    if (adaptar) {
        // Box a pantalla completa alineado abajo a la izquierda.
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomStart) {
            if (logo == null) {
                Texto(nombre, sp, Piel.TEXTO, FontWeight.ExtraBold, maxLineas = 1)
            } else {
                // Aspect ratio is width over height. The 0.5 floor keeps tall, narrow logos from
                // dividing into huge heights.
                val ratio = logo.aspecto.toFloat().coerceAtLeast(0.5f)
                // Alto del logo: limitado por el alto disponible y por el ancho (como mucho el 40% de la pantalla).
                val altoLogo = minOf(maxHeight, minOf(ancho * esc, LocalConfiguration.current.screenWidthDp.dp * 0.4f) / ratio)
                AsyncImage(
                    model = Tmdb.imagen(logo.ruta, "w500", true),
                    contentDescription = nombre,
                    modifier = Modifier.size(altoLogo * ratio, altoLogo), // alineado abajo-izq
                    alignment = Alignment.BottomStart,
                    contentScale = ContentScale.Fit,
                    colorFilter = if (logo.oscuro) ColorFilter.tint(Color.White) else null,
                )
            }
        }
        return
    }
    if (logo == null) {
        Texto(nombre, sp, Piel.TEXTO, FontWeight.ExtraBold, maxLineas = 1)
        return
    }
    // El logo se escala por alto y por ancho (tope).
    val ratio = logo.aspecto.toFloat().coerceAtLeast(0.5f) // relación mínima 0,5
    // For example, with ancho 300dp and a ratio of 3 the height is 100dp, capped by maxAlto. The
    // scale is applied afterwards, to both sides.
    val altoLogo = minOf(maxAlto, ancho / ratio)
    AsyncImage(
        model = Tmdb.imagen(logo.ruta, "w500", true),
        contentDescription = nombre,
        modifier = Modifier.widthIn(max = ancho * esc).height(altoLogo * esc),
        alignment = if (centrado) Alignment.Center else Alignment.CenterStart,
        contentScale = ContentScale.Fit,
        // colorFilter = null si es a color (nunca teñir); blanco si es plano negro.
        colorFilter = if (logo.oscuro) ColorFilter.tint(Color.White) else null,
    )
}

/** Abre el tráiler de una obra y guarda la acción que se ejecuta al cerrarlo. */
fun abrirTrailer(app: App, clave: String, idioma: String = "", posicion: Double = 0.0, desdeTiempo: Int = 0, donde: ((Double) -> Unit)? = null) {
    // A null callback also replaces one left by an earlier trailer.
    app.alCerrarTrailer = donde
    app.trailer = Trailer.url(
        clave, idioma,
        posicion = posicion, desdeTiempo = desdeTiempo,
    )
}

/** ¿Se muestra el botón de comprobar disponibilidad para esta obra? */
fun conBotonDeComprobar(tipo: String, id: String): Boolean {
    // Any tipo other than "pelicula" is treated as a series.
    val clave = "${if (tipo == "pelicula") "movie" else "tv"}/$id"
    // No button when a dedicated addon has the work or its availability is already known.
    if (Dedicados.tengo(clave) || Disponibles.estado(tipo, id) != null) return false
    // In ask-only mode, the button is shown only for works in doubt that are not already being
    // checked.
    return !preguntaSolo() || (Disponibles.enDuda(clave) && !Disponibles.preguntando(clave))
}

/** ¿Hay un addon Local activo que tiene esta obra? */
private fun conLocal(clave: String): Boolean =
    Addons.localActivo() && Local.obras(clave).isNotEmpty()

/** Enfoca el botón «ver más» de una fila ya cargada, sólo si el foco sigue
 *  en el padre indicado o aún no hay nada enfocado. */
fun enfocarTrasVerMas(app: App, idVerMas: String?, idPadre: String) {
    if (idVerMas == null) return
    val foco: Nodo? = app.nav.foco
    // Focus has moved elsewhere, so it is not taken back.
    if (foco != null && foco.nombre != idPadre) return
    val verMas: Grupo? = foco?.padre
    app.nav.alcance.launch {
        // Deja que la fila publique sus nodos antes de enfocar.
        delay(100)
        if (foco == null || verMas != null) app.enfocar(idVerMas)
    }
}


/** Lo traído de una sección: las obras a la vista, las que esperan por detrás y su fuente. */
class EstadoSeccion {
    val obras = mutableStateListOf<Obra>()
    val porDetras = ArrayList<Obra>()
    var lista: Fuente? = null
    var buscando by mutableStateOf(false)
    var hayMas by mutableStateOf(true)
    var version = -1
    var conRelleno = false
}

// Estado de cada sección, por id y huella del catálogo; se vacía cuando cambian los catálogos.
private val estados = HashMap<String, EstadoSeccion>()

private var estadosDe = -1

fun estadoDe(id: String): EstadoSeccion {
    // The -1 start never equals a change count, so the first call syncs; any later change to
    // Catalogos.cambiados drops every cached state.
    if (estadosDe != Catalogos.cambiados) {
        estados.clear()
        estadosDe = Catalogos.cambiados
    }
    // The key includes the catalogue's fingerprint, so an edited catalogue with the same id gets a
    // fresh state.
    return estados.getOrPut("$id#${Catalogos.huellaDe("cat:$id")}") { EstadoSeccion() }
}

// Fila única según el ajuste; nunca en móvil.
fun filaUnica() = Ajustes.si("fila_unica", true) && !FormaActual.movil

// IMDb id + título → DeTvdb (caché de ImagenesTvdb). Inactivo, null.
@Composable
fun imagenesTvdb(imdbId: String?, titulo: String = "", tipo: Boolean = true): DeTvdb? {
    val activo = tipo && imdbId != null && ImagenesTvdb.activo
    val r = remember(imdbId, activo) {
        mutableStateOf(if (activo) ImagenesTvdb.yaSabido(imdbId!!) else null)
    }
    // Hasta tres intentos, un minuto entre cada uno, mientras no haya un resultado válido.
    if (activo) LaunchedEffect(imdbId) {
        for (i in 0 until 3) {
            val v = r.value
            // A NADA result or a stale one triggers a new lookup; a valid, fresh one ends the loop
            // at once.
            if (v != null && v != DeTvdb.NADA && !ImagenesTvdb.viejo(v)) return@LaunchedEffect
            val d = ImagenesTvdb.de(imdbId!!, titulo)
            r.value = d
            if (d != DeTvdb.NADA) return@LaunchedEffect
            // After three NADA results the loop ends and NADA is returned as it stands.
            delay(60_000L)
        }
    }
    return r.value
}

// Precarga las filas de una sección: devuelve la primera obra permitida y hasta 8 permitidas de cada
// una de las dos primeras filas. Usa las mismas llaves que la pantalla (id + versión).
suspend fun precargarSeccion(id: String): Pair<Obra?, List<Obra>> {
    val ordenes = mutableListOf<List<Obra>>()
    val todas = Catalogos.deLaSeccion(Catalogos.leer(), id)
    val crudo = todas.filter { !Catalogos.esLocal(it) || conLocal(it.tipo) }
    val locals = crudo.filter { Catalogos.esLocal(it) }
    val ajenas = crudo.filter { !Catalogos.esLocal(it) }
    when {
        // un solo catálogo remoto sin especial: se carga en su propio estado de sección
        ajenas.size == 1 && ajenas[0].especial == null && (locals.isEmpty() || !filaUnica()) -> {
            val c = ajenas[0]
            val estE = estadoDe(c.id)
            // A section already loading or already filled is reused as is, not fetched again.
            if (!estE.buscando && estE.obras.isEmpty()) {
                estE.version = versionDeCatalogo(c)
                traerDeSeccion(c, estE, if (filaUnica()) 15 else 20)
            }
            ordenes.add(estE.obras.toList())
        }
        // un único catálogo y local: nada que precargar
        crudo.size == 1 && Catalogos.esLocal(crudo[0]) -> Unit
        // el resto: una fila por catálogo remoto; los especiales se omiten
        else -> ajenas.forEach { c ->
            if (c.especial == null && !Catalogos.esLocal(c)) {
                val clave = "cat:${c.id}"
                precargarFila(clave, versionDeCatalogo(c)) { fuenteDePrecarga(c) }
                ordenes.add(filaDe("cat:${c.id}").obras.toList())
            }
        }
    }
    // One entry per row, in row order: the row's first allowed work; rows with none allowed are
    // dropped.
    val orden = ordenes.mapNotNull { at -> at.firstOrNull(::permitidaObra) }
    return Pair(
        orden.firstOrNull(),
        ordenes.take(2).flatMap { at -> at.filter(::permitidaObra).take(8) }
    )
}

// Fuente con la que se precarga la fila de un catálogo.
private fun fuenteDePrecarga(cat: Catalogo) = Catalogos.fuente(cat)

private fun permitidaObra(o: Obra) = Parental.permitida(o)

// Sin carteles encendidos no se pregunta.
fun preguntaSolo() = !Disponibles.cartelesEncendidos()

// TVDB inactivo, o un resultado conocido sin cartel.
fun sinCartelDeTvdb(tvdb: DeTvdb?) = !ImagenesTvdb.activo || (tvdb != null && tvdb.cartel == null)

// Solo adoptamos el json si es de ESTA obra; si no, o sin título ni nombre, queda el título de la obra.
fun tituloDe(o: Obra, json: JSONObject?): String {
    // optLong gives 0 when "id" is missing, and the result is compared as text with o.tmdb;
    // "_libre" data is refused unless Tmdb.esLibre.
    if (json == null || json.optLong("id").toString() != o.tmdb || (!Tmdb.esLibre && json.has("_libre"))) return o.titulo
    return json.optString("title").ifEmpty { json.optString("name") }.ifEmpty { o.titulo }
}


/** Carga los siguientes `n` de una sección (catálogo y por detrás), actualizando sus flags. */
suspend fun traerDeSeccion(catalogo: Catalogo, seccion: EstadoSeccion, n: Int) {
    // A load already running returns at once; the finally block clears the flag.
    if (seccion.buscando) return
    seccion.buscando = true
    try {
        // Runs uncancellable so the list, queue and flags are always updated together, even if the
        // caller is cancelled mid-load.
        withContext(NonCancellable) {
            val lista = seccion.lista ?: withContext(Dispatchers.Default) {
                conRellenoSeccion(catalogo, seccion)
            }.also { seccion.lista = it }
            // Si no quedan bastantes por detrás, pide más a la fuente.
            if (seccion.porDetras.size < n) {
                val nuevas = withContext(Dispatchers.Default) {
                    juntarSeccion(lista, n, seccion)
                }
                seccion.porDetras.addAll(nuevas)
            }
            val acumular = seccion.porDetras.take(n)
            // Removes exactly the taken items from the front; with fewer than n queued, all of
            // them move.
            seccion.porDetras.subList(0, acumular.size).clear()
            seccion.obras.addAll(acumular)
            // Precarga la siguiente tanda en «por detrás».
            if (lista.hayMas) {
                val nuevas = withContext(Dispatchers.Default) { masQuince(lista) }
                seccion.porDetras.addAll(nuevas)
            }
            // More remains while prefetched items are queued or the source reports more.
            seccion.hayMas = seccion.porDetras.isNotEmpty() || lista.hayMas
        }
    } finally {
        seccion.buscando = false
    }
}

/**
 * Versión del catálogo: la de su lista para seguimiento, los locales listos más uno para el
 * catálogo local y, si no, la firma del complemento.
 */
fun versionDeCatalogo(catalogo: Catalogo): Int = when {
    catalogo.fuente == "seguimiento" ->
        ListasSeg.version(catalogo.resto["lista_seg"]?.toString())
    // With no ready items this still gives 1.
    Catalogos.esLocal(catalogo) -> Local.lista.count { it.estado == "listo" } + 1
    else -> Dedicados.firmaDe(catalogo)
}


// Title bar of the sections screen, with a button that opens the catalog settings.
@Composable
fun BarraDelTitulo(
    app: App,
    titulo: String,
    conAjustes: Boolean = true,
    cargando: Boolean = false,
) {
    val medidas = LocalMedidas.current
    // Single-row mode applies only off mobile and with settings enabled. It pairs zero top padding
    // with a 12dp upward offset, so both must change together.
    val barraFilaUnica = filaUnica() && !medidas.movil && conAjustes
    NavFila(
        Modifier
            .padding(
                start = medidas.margen.dp, top = when {
                    // The first matching branch wins. A TV in single-row mode therefore gets 0
                    // rather than 2, and mobile always gets 12.
                    medidas.movil -> 12f
                    barraFilaUnica -> 0f
                    medidas.tv && conAjustes -> 2f
                    else -> 8f
                }.dp, end = medidas.margen.dp, bottom = (if (medidas.movil) 4f else 0f).dp
            )
            .then(if (barraFilaUnica) Modifier.offset(y = (-12).dp) else Modifier),
        "orden",
        espacio = (if (medidas.movil) 14 else 20).dp,
    ) {
        Texto(titulo, if (medidas.movil) 24f else 20f, Piel.TEXTO, FontWeight.Bold)
        Boton("Personalizar catálogos", { abrirAjustes(app, "catalogos") }, icono = Icons.Default.Tune, estilo = Estilo.ICONO)
    }
}


// Fila de acciones de una cabecera: Reproducir, Más información y Tráiler.
@Composable
private fun RowScope.cabeceraCatalogoBotones(obra: Obra?, app: App, traduccion: String?, fondoTrailer: TrailerFondo) {
    // Recomputed when the work changes or Progreso.version moves, so the label and the episode to
    // play follow saved progress. Null when there is no work.
    val queVer = remember(obra?.clave, Progreso.version) {
        obra?.let { queVerDe(it.tipo, it.tmdb, it.titulo, null) }
    }
    // Also rekeyed on the addon and bot versions, so the button enables itself once a source that
    // has links appears.
    val hayEnlaces = remember(obra?.tipo, Addons.version, Bots.version) {
        obra != null && hayEnlaces(obra.tipo)
    }
    // With no work, the label falls back to "Reproducir" and the press does nothing. A long press
    // calls ver with true instead.
    Boton(queVer?.second ?: "Reproducir", {
        queVer?.let { ver(app, it.first) }
    }, Icons.Filled.PlayArrow, Estilo.BLANCO, "Reproducir", habilitado = hayEnlaces, alMantener = {
        queVer?.let { ver(app, it.first, true) }
    })
    Boton("Más información", {
        obra?.let { app.ir(Vista.Ficha(it.tipo, it.tmdb)) }
    }, Icons.Filled.Info, Estilo.CONTORNO)
    // Sin clave de tráiler el botón va apagado; con el fondo activo se amplía, si no se abre aparte.
    Boton("Tráiler", {
        // A null traduccion leaves the press inert, matching the disabled state below.
        traduccion?.let {
            if (fondoTrailer.activo) {
                // A missing title is passed as an empty string, never null.
                obra?.titulo.orEmpty().let { titulo -> enGrande(app, fondoTrailer, it, titulo) }
            } else {
                abrirTrailer(app, it, obra?.titulo.orEmpty())
            }
        }
    }, Icons.Filled.Movie, Estilo.CONTORNO, habilitado = traduccion != null)
}

// Botón del tráiler de fondo, solo cuando la cabecera está enfocada.
@Composable
private fun ColumnScope.cabeceraTrailerFondo(enfocada: Boolean, app: App, fondoTrailer: TrailerFondo, traduccion: String?, obra: Obra?) {
    // Leaving composition when unfocused removes the background trailer button from the header.
    if (!enfocada) return
    BotonTrailerFondo(app, fondoTrailer, traduccion, obra?.titulo.orEmpty())
}

// Caja "Ver más". Con los carteles encendidos, si la caja queda a la vista y no se está buscando,
// se pulsa sola a los 250 ms.
@Composable
fun CajaVerMas(buscando: Boolean, onVerMas: () -> Unit) {
    val medidas = LocalMedidas.current
    val cartelesEncendidos = Disponibles.cartelesEncendidos()
    // Tracks whether the box or a child holds focus, set by onFocusChanged below.
    var vista by remember { mutableStateOf(false) }
    // Lets the delayed effect call the latest onVerMas without restarting when the lambda changes.
    val pulsar by rememberUpdatedState(onVerMas)
    // Keyed on vista and buscando, so losing focus or starting a search within 250 ms cancels the
    // pending press. If the posters are switched off, the effect leaves composition and is
    // cancelled too.
    if (cartelesEncendidos) LaunchedEffect(vista, buscando) {
        if (vista && !buscando) { delay(250); pulsar() }
    }
    // Mientras se busca (y fuera del modo ligero) el marco late.
    val pulso = if (buscando && !Rendimiento.ligero) rememberInfiniteTransition()
        .animateFloat(0.1f, 0.32f, infiniteRepeatable(tween(700), RepeatMode.Reverse)).value else 0.18f
    val nav = LocalNav.current
    // Held in a remembered one-slot array, so storing the focused element never triggers
    // recomposition.
    val mant = remember { arrayOfNulls<ElementoUi>(1) }
    val pos = remember { floatArrayOf(Float.NaN, Float.NaN) }
    val lista = remember { arrayOfNulls<Elemento>(1) }
    Enfocable(
        "Ver más",
        radio = 10.dp,
        alPulsar = onVerMas,
        alRegistrado = { ui -> mant[0] = ui },
    ) { tildado ->
        val ancho = aEscala(600f)
        val interno = aEscala(28f)
        Box(
            modifier = Modifier
                .width(ancho)
                .clip(RoundedCornerShape(if (cartelesEncendidos) aEscala(10f) else aEscala(6f)))
                .then(
                    if (cartelesEncendidos) Modifier
                        .border(aEscala(2f), Naranja.copy(alpha = if (tildado) pulso else 0.22f), RoundedCornerShape(aEscala(10f)))
                        .background(Naranja.copy(alpha = if (tildado) pulso * 0.45f else 0.10f))
                    else Modifier
                        .border(
                            if (tildado) aEscala(3f) else aEscala(2f),
                            if (tildado) Naranja else SaliLinea,
                            RoundedCornerShape(aEscala(6f)),
                        )
                        .background(if (tildado) Naranja.copy(alpha = pulso) else Color(0x08FFFFFF)),
                )
                .onFocusChanged { vista = it.hasFocus }
                .padding(horizontal = interno)
                .height(if (cartelesEncendidos) aEscala(74f) else aEscala(48f)),
            contentAlignment = Alignment.Center,
        ) {
            Text("Ver más", color = if (tildado) Color.Black else Color.White, style = MaterialTheme.typography.titleMedium)
        }
    }
}


@Composable
fun Cartel(
    obra: Obra,
    rol: String? = null,
    onClic: (() -> Unit)? = null, onLargo: (() -> Unit)? = null,
    porcentaje: Float? = null, velar: Boolean = false, verMarcas: Boolean = true, onFoco: () -> Unit
) {
    // Parental: si esta obra no está permitida para el perfil que mira, el cartel no se pinta.
    if (!Parental.permitida(obra)) return

    // Un ARCHIVO no es un póster: se pinta con su propia tarjeta.
    val app = LocalApp.current
    if (obra.tipo == "archivo") { CartelDeArchivo(obra, onClic ?: {}, onFoco, onLargo ?: { menuDelCartel(app, obra) }); return }
    // Datos traídos de TMDB como respaldo cuando la obra no trae su póster.
    val cartelTraido = remember(obra.clave) { mutableStateOf<String?>(null) }
    // Keyed on clave, so a reused slot never shows data fetched for the previous obra.
    val notaTraida = remember(obra.clave) { mutableStateOf(0.0) }
    val tituloTraido = remember(obra.clave) { mutableStateOf<String?>(null) }
    // Serie con algo visto y sin ficha todavía: se trae la serie entera para las marcas de vistos.
    if (obra.tipo == "serie" && Tmdb.ficha(obra.clave) == null && SeriesVistas.algoVisto(obra.tmdb)) {
        // The key has a "visto:" prefix so it never matches the obra.clave key of the TMDB effect
        // below. The effect is cancelled if the condition stops holding before it finishes.
        LaunchedEffect("visto:${obra.clave}") { vistaEnteraTrayendo(obra) }
    }
    // Sin póster en la lista y con TMDB disponible: se consulta la ficha de esta obra.
    if (obra.cartel == null && !Tmdb.esLibre) LaunchedEffect(obra.clave) {
        val ficha = Tmdb.traer(obra.clave)
        // optString gives "" for a missing poster_path, so empty becomes null and the poster chain
        // falls through to TVDB.
        cartelTraido.value = (ficha?.optString("poster_path")).takeUnless { it.isNullOrEmpty() }
        // Stays 0.0 when there is no ficha or it has no vote_average.
        notaTraida.value = ficha?.optDouble("vote_average", 0.0) ?: 0.0
        // Movies carry "title" and series carry "name". An empty result becomes null so the title
        // chain falls back further.
        tituloTraido.value = ficha?.let { it.optString("title").ifEmpty { it.optString("name") } }?.ifEmpty { null }
    }
    // Título: el traído, si no el de la ficha cacheada (salvo fichas «_libre»); el del JSON es respaldo.
    val titulo = if (Tmdb.esLibre) obra.titulo
        else tituloTraido.value
            ?: Tmdb.ficha(obra.clave)?.takeUnless { it.has("_libre") }
                ?.let { it.optString("title").ifEmpty { it.optString("name") } }?.ifEmpty { null }
            ?: obra.titulo
    // Imágenes de TVDB; se piden cuando la obra no trae póster propio.
    val tvdb = imagenesTvdb(obra.clave, obra.titulo, obra.cartel == null)
    // Póster: el de la lista, si no el traído de TMDB, si no el de TVDB (chico antes que grande).
    val cartel = obra.cartel ?: cartelTraido.value
        ?: tvdb?.cartelPeque ?: tvdb?.cartel
    val medidas = LocalMedidas.current

    // Disponibilidad de la obra (solo con «ver marcas» y sin los carteles encendidos): false → velado, null → apagado.
    val velo = if (verMarcas && !Disponibles.cartelesEncendidos()) Disponibles.estado(obra) else true
    val opaco = velo != true
    // Only a known-available obra (true) is drawn without a colour filter.
    val filtro = when (velo) { true -> null; false -> VELADO; null -> APAGADO }
    // Estado aún desconocido: se pide mientras el cartel esté en pantalla.
    if (velo == null) DisposableEffect(obra.clave) {
        // Keyed on clave, so a new obra in the same slot first runs the dispose call for the old
        // one, then asks for the new one.
        Disponibles.pedir(obra)
        // Runs when the poster leaves the screen or its clave changes.
        onDispose { Disponibles.pedir(obra, true) }
    }

    // The focus label uses obra.titulo, not the resolved title. Without onLargo, a long press
    // opens menuDelCartel.
    Enfocable(obra.titulo, modifier = Modifier.width(medidas.anchoCartel.dp).then(if (LocalAsoma.current) Modifier.alAsomar() else Modifier), radio = 10.dp, alEnfocar = onFoco,
        alMenu = onLargo ?: { menuDelCartel(app, obra) },
        alPulsar = onClic) { enfocado ->
        // El cartel entero: imagen, insignias, marcas, progreso, nota, y el título con [rol] debajo.
        ContenidoCartel(medidas, cartel, obra, filtro, verMarcas, velar, porcentaje, velo, tvdb ?: DeTvdb.NADA, notaTraida, titulo, rol, enfocado)
    }
}

/** El borde del «Ver más» con los carteles encendidos. */
private val Naranja = Color(0xFFFA7A1B)

/** El borde del «Ver más» sin foco. */
private val SaliLinea: Color get() = Piel.BORDE

/** Cartel de lo que no está: oscurecido. */
private val VELADO = ColorFilter.tint(Piel.GRIS_VELADO, BlendMode.Multiply)

/** Cartel de lo que aún no se sabe si está: en gris. */
private val APAGADO = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) })

/**
 * La cabecera de una sección o de Inicio: el fondo y el tráiler de la obra en que está el cursor
 * ([cabecera]), su título o logo, sus datos y sus botones; sin obra, solo el [titulo].
 */
@Composable
fun CabeceraCatalogo(app: App, cabecera: Cabecera, titulo: String) {
    val m = LocalMedidas.current
    val hueco = LocalHuecoCabecera.current
    val obra = cabecera.obra
    val fondo = rememberTrailerFondo(obra?.clave ?: titulo)
    LlevarTrailerFondo(fondo, obra?.clave ?: titulo, cabecera.trailer, false, {}, {})
    Box(
        Modifier.fillMaxWidth().height(m.altoCabeceraGrande.dp)
            .onGloballyPositioned { c -> hueco?.cabecera = c },
    ) {
        val imagen = cabecera.ficha?.optString("backdrop_path")?.ifEmpty { null } ?: obra?.fondo
        FondoEntero(Tmdb.imagen(imagen, "w1280", false), Modifier.matchParentSize())
        VideoTrailerFondo(fondo, cabecera.trailer, Modifier.align(Alignment.TopEnd).fillMaxWidth(0.58f).fillMaxHeight())
        RelojEnCabecera(Modifier.align(Alignment.TopEnd))
        Column(
            Modifier.align(Alignment.BottomStart).fillMaxWidth(0.55f).padding(start = m.margen.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (obra == null) {
                Texto(titulo, m.tituloGrande, Piel.TEXTO, FontWeight.ExtraBold)
            } else {
                TituloOLogo(tituloDe(obra, cabecera.ficha), cabecera.logo, m.tituloGrande, 420.dp, 100.dp)
                DatosDeObra(obra, cabecera.ficha, true)
                NavFila(clave = "cabecera", separacion = 10.dp) { cabeceraCatalogoBotones(obra, app, cabecera.trailer, fondo) }
                cabeceraTrailerFondo(true, app, fondo, cabecera.trailer, obra)
            }
        }
    }
}

/** Lo que pasa con la imagen de un cartel: si no se puede cargar, se apunta. */
private fun alEstadoCartel(obra: Obra, estado: AsyncImagePainter.State) {
    if (estado is AsyncImagePainter.State.Error) Log.w("PlayerStream", "Cartel: la imagen de ${obra.clave} no se carga")
}

/** La etiqueta de disponibilidad deja la pantalla: como los carteles, lo vuelve a pedir. */
private fun etiquetaDisponibleAlSalir(obra: Obra) {
    Disponibles.pedir(obra, true)
}

/** Al saberse si está, el botón de comprobar se va: si tenía el foco, el foco va a «Reproducir». */
private suspend fun etiquetaDisponibleEfecto(sabida: Boolean, nav: Navegador) {
    if (!sabida) return
    // Se mira antes del frame: en él, el foco del botón quitado ya pasa a su sucesor (AlQuitarElemento).
    val loTenia = nav.foco?.nombre == "Comprobar disponibilidad"
    withFrameNanos { }
    if (loTenia) nav.buscar("Reproducir")?.let { nav.enfocar(it) }
}
