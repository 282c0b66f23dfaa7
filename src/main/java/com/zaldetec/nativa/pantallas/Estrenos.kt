/*
 * Builds the release-calendar screen from the filters and entries held by the `Estrenos`
 * singleton. `PantallaEstrenos` reloads data whenever the country, range, cinema class, excluded
 * sources, TMDB mode or PlayMax availability changes. It filters the loaded entries, groups them
 * by date in a sorted map, and shows either one scrollable row per day or the grid of a single
 * chosen day. Every chip, checkbox and selector changes the filters by passing a modified copy of
 * `FiltrosEstrenos` to `Estrenos.poner`. The next recomposition then reads the new filters back
 * from the singleton. The date helpers at the end format labels in the app's language, and
 * `sitioDelAnuncio` decides where an ad card goes inside a day row.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.ui.grupoDeCristal
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.app.estrenos.Estrenos
import com.zaldetec.nativa.addons.app.estrenos.FiltrosEstrenos
import com.zaldetec.nativa.addons.app.estrenos.Paises
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.nav.NavFilaPartida
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Chip
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import java.time.LocalDate
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import com.zaldetec.nativa.addons.app.estrenos.Estreno
import com.zaldetec.nativa.catalogo.Nuevos
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Parental
import com.zaldetec.nativa.ui.Medidas
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import coil3.compose.AsyncImage
import com.zaldetec.nativa.ui.tarjetaDeCristal
import androidx.compose.material.icons.filled.FilterAltOff
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.addons.app.estrenos.FuenteTmdb
import com.zaldetec.nativa.addons.app.estrenos.Plataformas
import com.zaldetec.nativa.ui.Casilla
import com.zaldetec.nativa.ui.Nota
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.key
import androidx.compose.ui.platform.LocalContext
import com.zaldetec.nativa.addons.app.estrenos.AddonEstrenos
import com.zaldetec.nativa.addons.app.estrenos.FuentePlayMax
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.ui.aEscala
import com.zaldetec.nativa.ui.correVertical
import com.zaldetec.nativa.ui.rebote
import java.util.TreeMap
import androidx.compose.foundation.clickable
import com.zaldetec.nativa.ui.LocalApp
import com.zaldetec.nativa.ui.Selector
import com.zaldetec.nativa.ui.Traducir
import com.zaldetec.nativa.ui.correDeLado
import androidx.compose.foundation.layout.FlowRowScope
import com.zaldetec.nativa.catalogo.Generos
import com.zaldetec.nativa.datos.Anuncios
import com.zaldetec.nativa.ui.TarjetaPublicidad
import com.zaldetec.nativa.ui.soloALaVista
import androidx.compose.material.icons.rounded.CalendarMonth
import com.zaldetec.nativa.nav.NavRejilla
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import com.zaldetec.nativa.datos.Idiomas
import com.zaldetec.nativa.ui.Dialogo
import com.zaldetec.nativa.ui.Vista
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

private const val POR_DIA = 12

/**
 * Header for TV and desktop layouts: title with actions, a one-line summary, and chip boxes for
 * the date range, type and availability. On mobile it hands everything to `CabeceraMovil` and
 * returns, so the rest of the body only runs on larger screens.
 */
@Composable
private fun CabeceraEstrenos(
    app: App, filtros: FiltrosEstrenos, hoy: LocalDate, hasta: LocalDate,
    cantidad: Int,
) {
    val m = LocalMedidas.current
    // The early return keeps the two layouts apart, so the mobile header never gets the extra top
    // padding or the boxed date bar.
    if (m.movil) { CabeceraMovil(app, filtros, hoy, hasta, cantidad); return }
    val margen = m.margen
    // TV gets slightly less top padding (14 dp against 18 dp).
    val padSup = if (m.tv) 14.dp else 18.dp
    Column(
        Modifier.padding(start = margen.dp, end = margen.dp, top = padSup),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Título + acciones globales.
        NavFila(clave = "título estrenos", espacio = if (m.movil) 10.dp else 16.dp) {
            // Only the title text is in this row; the three buttons after it are the focusable
            // items that `NavFila` moves between.
            Texto("Calendario", if (m.movil) 24f else 26f,
                 color = Piel.TEXTO, peso = FontWeight.Bold)
            Boton("Filtros", alPulsar = { abrirFiltros(app) }, icono = Icons.Default.FilterList,
                  estilo = Estilo.CONTORNO)
            // `Estrenos.actualizar` starts the refresh and the toast is shown straight away,
            // without waiting for the data to arrive.
            Boton("Actualizar", alPulsar = { Estrenos.actualizar(); app.avisar("Actualizando…") },
                  icono = Icons.Default.Refresh, estilo = Estilo.ICONO)
            // The second string passed to `abrirAjustes` is handed through unchanged; this screen
            // does nothing else with it.
            Boton("Ajustes del addon", alPulsar = { abrirAjustes(app, "addons", "addon:app:estrenos: rueda") },
                  icono = Icons.Default.Settings, estilo = Estilo.ICONO)
        }
        // Resumen del estado actual.
        val nFiltros = filtros.plataformas.size + filtros.generos.size
        // The summary joins country, date range, entry count and filter count with " · ". Parts
        // that are null are dropped by `listOfNotNull`, so with no platforms or genres chosen
        // there are only three parts. The filter count covers platforms plus genres only: one
        // platform and two genres give "3 filtros", while type and availability chips are not
        // counted.
        Texto(
            listOfNotNull(
                Paises.nombre(filtros.paisEfectivo),
                rangoTexto(hoy, hasta),
                if (cantidad == 1) "1 estreno" else "$cantidad estrenos",
                if (nFiltros > 0) if (nFiltros == 1) "1 filtro" else "$nFiltros filtros" else null,
            ).joinToString(" · "), 13f, color = Piel.TENUE, lineas = 2,
        )
        // Barra de fechas dentro de una caja.
        Box(Modifier.padding(top = 4.dp), contentAlignment = Alignment.TopStart) {
            // The date box fills the width, and `weight(1f)` on the inner row lets the chips take
            // whatever space is left after the label.
            CajaChips("Fechas", Modifier.fillMaxWidth()) {
                NavFilaPartida(Modifier.weight(1f), "fechas", 8.dp) {
                    // One chip per entry of `FiltrosEstrenos.RANGOS`. A chip is marked selected
                    // when its value equals the current range, so exactly one is lit when the
                    // range matches a known value.
                    for ((valor, texto) in FiltrosEstrenos.RANGOS) {
                        Chip(texto, filtros.rango == valor, { Estrenos.poner(filtros.copy(rango = valor)) })
                    }
                }
            }
        }
        // Tipo + Disponibilidad
        NavFilaPartida(Modifier.padding(top = 4.dp), "tipo y disponibilidad", 12.dp) {
            // Type is single choice: tapping a chip replaces `tipo` outright instead of toggling
            // it.
            CajaChips("Tipo") {
                NavFila(clave = "tipo", espacio = 8.dp) {
                    for ((valor, texto) in listOf("todo" to "Todo", "pelicula" to "Películas", "serie" to "Series")) {
                        Chip(texto, filtros.tipo == valor, { Estrenos.poner(filtros.copy(tipo = valor)) })
                    }
                }
            }
            CajaChips("Disponibilidad") {
                NavFila(clave = "disponibilidad", espacio = 8.dp) {
                    // Las clases son toggles: tocar una la quita o la agrega.
                    for ((valor, texto) in FiltrosEstrenos.CLASES) {
                        // The toggle goes through `cabeceraMovilAlternar`, the same add-or-remove
                        // logic that the mobile header writes out inline.
                        Chip(texto, valor in filtros.clases, { cabeceraMovilAlternar(filtros, valor) })
                    }
                }
            }
        }
    }
}

/** Cabecera compacta del móvil: título con acciones, resumen de la grilla
 *  y las tiras de chips de fechas y de tipo. */
@Composable
private fun CabeceraMovil(
    app: App,
    estrenos: FiltrosEstrenos,
    inicio: LocalDate,
    fin: LocalDate,
    total: Int,
) {
    // Unlike the desktop header, the title row is a plain `Row` with a flexible spacer, which
    // pushes the action buttons to the right edge.
    val medidas = LocalMedidas.current
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier.padding(start = medidas.margen.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Texto("Calendario", 24f, Piel.TEXTO, FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // `elegido = 0` is passed to the action row, so it starts at its first button,
            // "Filtros".
            NavFila(clave = "título estrenos", elegido = 0) {
                Boton("Filtros", { abrirFiltros(app) }, Icons.Filled.FilterList, Estilo.CONTORNO)
                Boton("Actualizar", {
                    Estrenos.actualizar()
                    app.avisar("Actualizando\u2026")
                }, Icons.Filled.Refresh, Estilo.ICONO)
                Boton("Ajustes del addon", { abrirAjustes(app, "addons", "addon:app:estrenos: rueda") },
                    Icons.Filled.Settings, Estilo.ICONO)
            }
        }
        // Same count as the desktop header: chosen platforms plus chosen genres.
        val filtros = estrenos.plataformas.size + estrenos.generos.size
        Box(Modifier.padding(horizontal = medidas.margen.dp)) {
            val pais = Paises.nombre(estrenos.paisEfectivo)
            val rango = rangoTexto(inicio, fin)
            val conteo = if (total == 1) "1 estreno" else "$total estrenos"
            // `takeIf` turns a zero count into null, so the part disappears from the summary
            // instead of showing "0 filtros".
            val filtrosTexto = filtros.takeIf { it > 0 }?.let { if (it == 1) "1 filtro" else "$it filtros" }
            // País · rango · conteo · filtros activos (los vacíos no se muestran).
            Texto(
                listOfNotNull(pais, rango, conteo, filtrosTexto).joinToString(" \u00b7 "),
                13f,
                Piel.TENUE,
                lineas = 2,
            )
        }
        // On mobile each chip group scrolls sideways inside its own `TiraDeChips` strip, and the
        // chip boxes get no label, which saves width.
        TiraDeChips("fechas") {
            CajaChips(null) {
                for ((valor, etiqueta) in FiltrosEstrenos.RANGOS) {
                    Chip(etiqueta, estrenos.rango == valor, {
                        Estrenos.poner(estrenos.copy(rango = valor))
                    })
                }
            }
        }
        // Type and availability share one strip as two label-less boxes side by side.
        TiraDeChips("tipo y disponibilidad") {
            CajaChips(null) {
                for ((valor, etiqueta) in listOf(
                    Pair("todo", "Todo"),
                    Pair("pelicula", "Películas"),
                    Pair("serie", "Series"),
                )) {
                    Chip(etiqueta, estrenos.tipo == valor, {
                        Estrenos.poner(estrenos.copy(tipo = valor))
                    })
                }
            }
            CajaChips(null) {
                // Las clases son toggles: tocar una la quita o la agrega.
                for ((valor, etiqueta) in FiltrosEstrenos.CLASES) {
                    Chip(etiqueta, valor in estrenos.clases, {
                        // Toggling a class: with `clases` = {a} and `valor` = a, the new set is
                        // empty; tapping again puts a back.
                        val nuevo = if (valor in estrenos.clases) estrenos.clases - valor
                                    else estrenos.clases + valor
                        Estrenos.poner(estrenos.copy(clases = nuevo))
                    })
                }
            }
        }
    }
}

/**
 * Flips one availability class in or out of the current filter set and stores the result. Used by
 * the desktop header.
 */
private fun cabeceraMovilAlternar(estrenos: FiltrosEstrenos, dato: String) {
    Estrenos.poner(estrenos.copy(clases = if (estrenos.clases.contains(dato)) {
        estrenos.clases - dato
    } else {
        estrenos.clases + dato
    }))
    return Unit
}

/** Caja de cristal con un rótulo opcional y sus chips en fila. */
@Composable
fun CajaChips(
    texto: String?,
    modifier: Modifier = Modifier,
    contenido: @Composable RowScope.() -> Unit,
) {
    // The glass background, the 1 dp border and the clip all use the same 14 dp rounded shape, so
    // the border lines up with the glass edge. The end padding (8 dp) is smaller than the start
    // padding (12 dp).
    Row(
        modifier.grupoDeCristal(RoundedCornerShape(14.dp), true)
            .border(1.dp, Piel.BORDE, RoundedCornerShape(14.dp))
            .padding(12.dp, 6.dp, 8.dp, 6.dp),
        Arrangement.spacedBy(10.dp), Alignment.CenterVertically,
    ) {
        // Without a label the chips start right at the edge of the box.
        if (texto != null) Texto(texto, 12.0f, Piel.TENUE, FontWeight.SemiBold)
        // The chips go in after the optional label, inside the same spaced row, so they get the
        // same 10 dp gaps.
        contenido()
    }
}

/** El cartel de un estreno: con ficha de TMDB, el cartel común; sin ella, su tarjeta propia. */
@Composable
private fun CartelEstreno(
    app: App,
    estreno: Estreno,
) {
    // `debajo` gives the subtitle shown under the poster. Both card styles treat an empty value as
    // "show the year instead".
    val s = Estrenos.debajo(estreno)
    // Entries that already carry a TMDB id use the shared `Cartel`. `Nuevos.LocalModo` is set to
    // `SuFecha` only inside this provider, so the mode does not leak to other posters.
    if (estreno.tmdb != null) {
        CompositionLocalProvider(Nuevos.LocalModo provides Nuevos.Modo.SuFecha) {
            cartelEstrenoCartel(estreno, s, app)
        }
        return
    }
    // Under an age rule, entries without TMDB data are not shown
    if (Parental.reglas()?.edad != null) return
    // With a full TMDB key, the entry's record is looked up once for each `clave`. When a record
    // comes back it is attached through `apuntarFicha`, and a later recomposition can then take
    // the TMDB branch above.
    if (!Tmdb.esLibre) {
        LaunchedEffect(estreno.clave) {
            val ficha = Estrenos.fichaSegura(estreno)
            if (ficha != null) {
                Estrenos.apuntarFicha(estreno, ficha)
            }
        }
    }
    val medidas = LocalMedidas.current
    // The card is as wide as a poster, and tapping it goes through `abrirEstreno`, which can still
    // look up the record on demand.
    Enfocable(estreno.titulo, Modifier.width(medidas.anchoCartel.dp), 10.dp, alPulsar = { cartelEstrenoAbrir(app, estreno) }) { _ ->
        cartelEstreno(estreno, medidas, s)
    }
}

/**
 * Shared-poster path. The subtitle falls back to the entry's year when `debajo` returned an empty
 * string.
 */
@Composable
private fun cartelEstrenoCartel(
    estreno: Estreno,
    s: String,
    app: App,
) {
    val obra = estreno.obra()
    val anio = if (s.length == 0) estreno.anio else s
    // The positional arguments go straight to `Cartel`; tapping the poster opens the entry's TMDB
    // record.
    Cartel(obra, anio, null, null, null, true, false) { cartelEstrenoIrFicha(app, estreno) }
}


/**
 * The non-null assertion holds because this is only reached from the branch of `CartelEstreno`
 * that checked `estreno.tmdb != null`.
 */
private fun cartelEstrenoIrFicha(app: App, estreno: Estreno) {
    app.ir(fichaDe(estreno, estreno.tmdb!!))
    return Unit
}

/**
 * Click handler for the own-style card; it just hands off to `abrirEstreno`.
 */
private fun cartelEstrenoAbrir(
    app: App,
    estreno: Estreno,
) {
    abrirEstreno(app, estreno)
    return Unit
}

// Poster card content of a premiere: image or placeholder, series tag,
// title, and the subtitle (falls back to the year when empty).
@Composable
private fun cartelEstreno(estreno: Estreno, m: Medidas, subtitulo: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The glass effect is added only when there is no poster image, so real artwork is drawn
        // on the plain card background without it.
        Box(
            modifier = Modifier
                .size(m.anchoCartel.dp, m.altoCartel.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Piel.TARJETA)
                .then(if (estreno.cartel == null) Modifier.tarjetaDeCristal(RoundedCornerShape(10.dp)) else Modifier),
            contentAlignment = Alignment.TopStart
        ) {
            if (estreno.cartel != null) {
                // The poster path is turned into a TMDB image request at the "w342" size, and the
                // image is cropped to fill the poster box.
                AsyncImage(
                    model = Tmdb.imagen(estreno.cartel, "w342", false),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                // Sin cartel: marcador con icono y texto
                Column(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(Icons.Filled.Movie, null, Modifier.size(40.dp), tint = Piel.BORDE)
                    Texto("Sin imagen", 11f, Piel.TENUE, peso = FontWeight.Bold, alineacion = TextAlign.Center)
                }
            }
            // Series get a small "SERIE" badge over the top-right corner of the image or the
            // placeholder.
            if (estreno.tipo == "serie") {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .background(Color(0xAA000000), RoundedCornerShape(5.dp))
                        .padding(horizontal = 5.dp, vertical = 1.dp)
                ) { Texto("SERIE", 10f, Piel.TEXTO, peso = FontWeight.Bold) }
            }
        }
        Box(modifier = Modifier.padding(start = 5.dp, end = 4.dp)) {
            Texto(estreno.titulo, 13f, Piel.TEXTO, peso = FontWeight.SemiBold, lineas = 2)
        }
        Box(modifier = Modifier.padding(start = 5.dp, end = 4.dp, bottom = 4.dp)) {
            // Same fallback as the shared poster: an empty subtitle shows the year.
            Texto(if (subtitulo.isEmpty()) estreno.anio else subtitulo, 11f, Piel.TENUE, lineas = 2)
        }
    }
}

/**
 * Body of the filters dialog. `f` is read once per composition, and every control builds its
 * change from this snapshot, so each change is computed from the filters as they were when the
 * dialog last recomposed.
 */
@Composable
private fun ContenidoFiltros(app: App) {
    // Los cambios se escriben en el singleton con `poner`.
    val f = Estrenos.filtros
    // The country selector writes `pais` directly. An empty string means "automatic", as
    // `SelectorPais` shows.
    SelectorPais(f) { Estrenos.poner(f.copy(pais = it)) }

    Texto("Disponibilidad", 13f, Piel.TEXTO, FontWeight.Bold)
    NavFilaPartida(nombre = "disponibilidad", espacio = 8.dp) {
        for ((clase, etiq) in FiltrosEstrenos.CLASES) {
            Chip(etiq, clase in f.clases, {
                Estrenos.poner(f.copy(clases = if (clase in f.clases) f.clases - clase else f.clases + clase))
            })
        }
    }
    Texto("Plataformas", 13f, Piel.TEXTO, FontWeight.Bold)
    // Plataformas del país, traídas de TMDB; se vacían al cambiar de país efectivo.
    var dePais by remember(f.paisEfectivo) { mutableStateOf(emptyList<Pair<String, String>>()) }
    LaunchedEffect(f.paisEfectivo) {
        // Si falla la consulta, la lista queda vacía.
        dePais = try {
            // The lookup runs in the effect's coroutine. If the country changes first, Compose
            // cancels this effect and starts a new one.
            FuenteTmdb.plataformasDe(f.paisEfectivo)
        } catch (e: Exception) {
            emptyList()
        }
    }
    // Une las del país, las de los estrenos traídos y las elegidas, sin repetir código; como mucho 48.
    val plataformasLista = remember(dePais, Estrenos.todos, f.plataformas) {
        // `buildMap` keeps insertion order and `putIfAbsent` keeps the first name for each code.
        // So country platforms come first and win on names, then platforms seen in the loaded
        // entries, then already chosen codes named through `Plataformas.nombre`. `take(48)` then
        // cuts the merged list in that order.
        buildMap<String, String> {
            dePais.forEach { (c, nombre) -> putIfAbsent(c, nombre) }
            Estrenos.plataformasDeLoTraido(Estrenos.todos).forEach { (c, nombre) -> putIfAbsent(c, nombre) }
            f.plataformas.forEach { putIfAbsent(it, Plataformas.nombre(it)) }
        }.entries.take(48).map { it.key to it.value }
    }
    // The note only covers the case where all three sources are empty; the "Todas" chip below is
    // still shown.
    if (plataformasLista.isEmpty()) {
        Nota("Las plataformas aparecen al cargar los estrenos.", 12f)
    }
    NavFilaPartida(nombre = "plataformas", espacio = 8.dp) {
        // «Todas» borra las elegidas (vacío = sin filtro).
        Chip("Todas", f.plataformas.isEmpty(), { Estrenos.poner(f.copy(plataformas = emptySet())) })
        // `etiqueta` gives each platform chip a label built from its code, separate from the
        // visible name.
        for ((codigo, nombre) in plataformasLista) {
            Chip(nombre, codigo in f.plataformas, {
                Estrenos.poner(f.copy(plataformas = if (codigo in f.plataformas) f.plataformas - codigo else f.plataformas + codigo))
            }, etiqueta = "plataforma $codigo")
        }
    }
    Texto("Géneros", 13f, Piel.TEXTO, FontWeight.Bold)
    NavFilaPartida(nombre = "géneros", espacio = 8.dp) {
        // Genres toggle in and out of the set in the same way as classes and platforms.
        for ((id, nombre) in FiltrosEstrenos.GENEROS) {
            Chip(nombre, id in f.generos, {
                Estrenos.poner(f.copy(generos = if (id in f.generos) f.generos - id else f.generos + id))
            })
        }
    }
    Texto("Series", 13f, Piel.TEXTO, FontWeight.Bold)
    // The checkbox writes its new boolean straight into `capitulos`.
    Casilla("Todos los capítulos (no solo series nuevas y estrenos de temporada)", f.capitulos, { nuevo -> Estrenos.poner(f.copy(capitulos = nuevo)) })
    Texto("Orden de cada día", 13f, Piel.TEXTO, FontWeight.Bold)
    NavFilaPartida(nombre = "orden", espacio = 8.dp) {
        // Sort order is single choice: the chip whose key equals `f.orden` is the selected one.
        for ((clave, etiq) in FiltrosEstrenos.ORDENES) {
            Chip(etiq, f.orden == clave, { Estrenos.poner(f.copy(orden = clave)) })
        }
    }
    NavFila(nombre = "botones de filtros", espacio = 12.dp) {
        // «Restablecer»: todos los filtros a su valor por defecto, salvo `fuera`.
        Boton("Restablecer", { Estrenos.poner(FiltrosEstrenos(fuera = f.fuera)) }, Icons.Filled.FilterAltOff, Estilo.CONTORNO)
    }
}

/**
 * Entry point of the screen. It reads the filters and loaded entries from `Estrenos` on every
 * composition, and uses `desde` and `hasta` from `Estrenos.fechas` both for the header and to
 * check that the chosen day is still in range.
 */
@Composable
fun PantallaEstrenos(app: App) {
    val filtros = Estrenos.filtros
    val contexto = LocalContext.current
    val medidas = LocalMedidas.current
    val (desde, hasta) = Estrenos.fechas(filtros.rango)

    // null = ver todos los días a la vez.
    var dia by remember { mutableStateOf<LocalDate?>(null) }

    // Se recarga al entrar y al cambiar cualquiera de las claves.
    LaunchedEffect(filtros.paisEfectivo, filtros.rango, "cines" in filtros.clases, filtros.fuera, Tmdb.esLibre, FuentePlayMax.disponible()) {
        // `iniciar` runs before every `cargar`, so the first load after entering the screen has a
        // context.
        Estrenos.iniciar(contexto)
        Estrenos.cargar(filtros)
        // El día elegido ya no entra en el rango: se vuelve a ver todos.
        if (dia != null && (dia!! < desde || dia!! > hasta)) dia = null
    }

    val todos = Estrenos.todos
    // Filtering is kept in memory until either the loaded list or the filters change.
    val lista = remember(todos, filtros) { Estrenos.filtrar(todos, filtros) }
    // Estrenos agrupados por fecha, con los días en orden.
    val porDia = remember(lista) { TreeMap(lista.groupBy { it.fecha }) }

    NavColumna(Modifier.fillMaxSize(), "estrenos") {
        // Outside mobile the header sits above the scrolling area and stays fixed; on mobile it is
        // drawn inside the scrolling column (below), so it scrolls away with the rows.
        if (!medidas.movil) CabeceraEstrenos(app, filtros, desde, hasta, lista.size)

        Box(Modifier.weight(1f).fillMaxWidth().rebote().correVertical("estrenos"), contentAlignment = Alignment.TopStart) {
            Column(Modifier.padding(bottom = 30.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (medidas.movil) CabeceraEstrenos(app, filtros, desde, hasta, lista.size)
                // The day strip is hidden when the range is a single day, because there would be
                // nothing to pick between.
                if (desde != hasta) TiraDeDias(desde, hasta, porDia, dia) { dia = it }

                val todosLosDias = dia == null

                // The branches are checked in this order: no active source, still loading with
                // nothing to show yet, nothing loaded or nothing left after filtering, one chosen
                // day, and finally all days. A spinner therefore appears only while the list is
                // still empty.
                if (AddonEstrenos.sinFuentes()) Mensaje("No hay ninguna fuente activa: actívalas en los ajustes del addon (Ajustes → Contenido → Addons → Calendario).")
                else if (lista.isEmpty() && Estrenos.cargando) {
                    Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(aEscala(34f)), color = Piel.ROSA, strokeWidth = 3.dp)
                    }
                } else if (lista.isEmpty()) Mensaje(
                    if (todos.isEmpty()) "No ha llegado nada de estas fechas. Prueba con otras o con «Actualizar»." else "No hay estrenos con estos filtros."
                )
                else if (!todosLosDias) {
                    // A chosen day with no entries after filtering gets an empty list, and `UnDia`
                    // shows its own empty message.
                    UnDia(app, dia!!, porDia[dia] ?: emptyList())
                } else porDia.entries.forEachIndexed { indice, (fecha, valores) ->
                    key(fecha) {
                    // `key(fecha)` ties each row's state to its date rather than to its position.
                    // The row index decides the ad slot, and tapping "Ver el día" selects that
                    // date.
                    FilaDelDia(app, fecha, valores, sitioDelAnuncio(indice)) { dia = fecha }
                    }
                }

                // Aviso de que siguen llegando estrenos mientras ya hay algunos en pantalla.
                if (lista.isNotEmpty() && Estrenos.cargando) Box(Modifier.padding(start = medidas.margen.dp), contentAlignment = Alignment.TopStart) { Texto("Llegando más…", 12f, Piel.TENUE) }

                // The source footer is drawn after every branch, including the empty and error
                // messages.
                PieDeFuentes()
            }
        }
    }
}

/**
 * Footer listing the data sources in use, their attribution notes, and an error line for each
 * source whose reported message is not a count.
 */
@Composable
private fun PieDeFuentes() {
    val t = LocalMedidas.current
    // Sources the user excluded through `fuera` are taken out of the used set, so their notes
    // disappear as well.
    val usadas = Estrenos.usadas - Estrenos.filtros.fuera
    val app = LocalApp.current
    Column(
        modifier = Modifier.padding(start = t.margen.dp, top = 18.dp, end = t.margen.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Shown whenever TMDB runs without a key, whatever sources are in use.
        if (Tmdb.esLibre) {
            Nota(
                "Sin clave de TMDB solo se usan fuentes libres: series de TVmaze y " +
                    "algunas películas de Wikidata, con carteles de TheTVDB (no en " +
                    "todas) y sin alquiler ni compra. Con tu clave de TMDB (Ajustes → " +
                    "Cuenta → Conexiones) se ven todos los estrenos de tu país.",
                tamano = 12f,
                color = Piel.AMARILLO,
            )
        }
        // Notas por fuente: solo de las fuentes en uso.
        val nombres = Estrenos.FUENTES
            .filter { it.id in usadas }.map { it.nombre }
        if (nombres.isNotEmpty()) {
            Nota("Fuentes: " + nombres.joinToString(", "), tamano = 11f)
        }
        if ("tmdb" in usadas) {
            Nota("Plataformas por país: JustWatch, a través de TMDB.", tamano = 11f)
        }
        if ("tvmaze" in usadas) {
            Nota("Datos de series de TVmaze (CC BY-SA).", tamano = 11f)
        }
        if ("playmax" in usadas) {
            Nota("Este producto utiliza la API de PlayMax pero no está respaldado ni certificado por PlayMax.", tamano = 11f)
        }
        if ("motn" in usadas) {
            Nota("La información de dónde ver procede de Streaming Availability API by Movie of the Night.", tamano = 11f)
            Nota("https://www.movieofthenight.com/about/api", tamano = 11f)
        }
        if ("simkl" in usadas) {
            // The whole text is clickable and opens the site through `abrirWeb`; the arrow only
            // marks it as a link.
            Box(modifier = Modifier.clickable { abrirWeb(app, "https://simkl.com") }) {
                Texto(Traducir.t("Calendario de series y anime de Simkl.") + "  ↗", 11f, color = Piel.ROSA)
            }
        }
        // Fallos de las secciones: mensajes de fuentes conocidas que no son
        // un número ni "Nada en estas fechas.".
        val fallos = Estrenos.dichas.filter { (id, mensaje) ->
            mensaje.toIntOrNull() == null && mensaje != "Nada en estas fechas." &&
                id in Estrenos.FUENTES.map { it.id }
        }
        for ((id, mensaje) in fallos) {
            // `first` cannot fail here, because the filter above only kept ids found in
            // `Estrenos.FUENTES`.
            val nombre = Estrenos.FUENTES.first { it.id == id }.nombre
            Nota(nombre + ": " + mensaje, tamano = 11f, color = Piel.ROJO)
        }
    }
}

/** Selector de país; la primera opción deja el país del aparato. */
@Composable
fun SelectorPais(
    estrenos: FiltrosEstrenos,
    ancho: Float = 300f,
    alElegir: (String) -> Unit,
) {
    // The country list is built once. Position 0 of the selector is the automatic entry, which
    // shows the device's country name, so each country sits at its list index plus one.
    val paises = remember { Paises.todos() }
    val nombres = remember(paises) {
        listOf("Automático (" + Paises.nombre(Paises.delAparato()) + ")") +
            paises.map { Paises.nombre(it) }
    }
    // An empty `pais` selects position 0. A code missing from the list makes `indexOf` return -1,
    // and -1 + 1 also lands on the automatic entry.
    val pos = if (estrenos.pais.isEmpty()) 0 else paises.indexOf(estrenos.pais) + 1
    // The callback reverses the mapping: position 0 gives an empty string, and position 3 gives
    // `paises[2]`.
    Selector("País", nombres, pos, { pos -> alElegir(if (pos == 0) "" else paises[pos - 1]) }, ancho)
}

/**
 * Tira de chips con desplazamiento lateral; cada tira guarda su estado
 * con su propia clave ("chips " + s).
 */
@Composable
fun TiraDeChips(s: String, contenido: @Composable () -> Unit) {
    // The strip fills the width and scrolls sideways under the key "chips " plus `s`, while the
    // inner row's navigation name is `s` itself.
    val t = LocalMedidas.current
    Box(modifier = Modifier.fillMaxWidth().correDeLado("chips $s")) {
        NavFila(
            Modifier.padding(horizontal = t.margen.dp),
            s,
            espacio = 8.dp,
            alineacion = Alignment.CenterVertically,
        ) {
            contenido()
        }
    }
}

/** Los chips de géneros de la barra de filtros, con "Todos" delante. */
@Composable
private fun FlowRowScope.ContenidoFiltros(filtros: FiltrosEstrenos) {
    Chip(
        "Todos",
        filtros.generos.isEmpty(),
        { Estrenos.poner(filtros.copy(generos = emptySet())) },
        etiqueta = "Todos los géneros",
    )
    Generos.TODOS.map { it.first }.forEach { canon ->
        Chip(
            Generos.etiqueta(canon),
            canon in filtros.generos,
            {
                Estrenos.poner(
                    filtros.copy(
                        generos =
                            if (canon in filtros.generos) filtros.generos - canon
                            else filtros.generos + canon,
                    )
                )
            },
            etiqueta = canon,
        )
    }
}

/**
 * Una fecha: la barra con el nombre del día y la cifra, y hasta doce carteles de ese día en fila.
 * Con un índice, un anuncio propio entra en esa posición de la fila.
 */
@Composable
private fun FilaDelDia(
    app: App,
    fecha: LocalDate,
    estrenos: List<Estreno>,
    hoyIndex: Int? = null,
    alMirarElDia: () -> Unit,
) {
    // Only the first twelve entries become posters; any more are summed up in a "Ver el día" card
    // at the end of the row.
    val m = LocalMedidas.current
    // `soloALaVista` wraps the whole day block, header and row together.
    Column(Modifier.soloALaVista(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // La barra del día: el nombre y la cifra.
        Box(Modifier.padding(start = m.margen.dp, top = 6.dp)) {
            Texto(
                "${nombreDia(fecha)} · ${estrenos.size}",
                if (m.movil) 16f else 17f,
                Piel.TEXTO,
                peso = FontWeight.Bold,
            )
        }
        // Cada día va en su propia fila desplazable.
        Box(Modifier.fillMaxWidth().correDeLado("día $fecha")) {
            // Each row's scroll state and navigation name include the date, so every day scrolls
            // and keeps focus on its own.
            NavFila(Modifier.padding(horizontal = m.margen.dp), "día $fecha", separacion = m.sepCartel.dp, alineacion = Alignment.Top) {
                // The ad is picked by the day of the year and only when a slot index was given, so
                // the same date always asks `Anuncios.para` for the same number.
                val inicio = if (hoyIndex != null) Anuncios.para(fecha.dayOfYear) else null
                val visibles = estrenos.take(12)
                // The ad goes before the poster at the slot index: with slot 3 it appears after
                // the third poster.
                visibles.forEachIndexed { i, estreno ->
                    if (inicio != null && hoyIndex != null && i == hoyIndex) TarjetaPublicidad(app, inicio)
                    key(estreno.clave) { CartelEstreno(app, estreno) }
                }
                // When the slot lies past the visible posters, the ad goes at the end instead.
                // With five posters and slot 7 it follows the fifth.
                if (inicio != null && hoyIndex != null && hoyIndex >= visibles.size) TarjetaPublicidad(app, inicio)
                // With 15 entries, twelve posters are shown and the card reads "+3".
                if (estrenos.size > 12) VerElDia(estrenos.size - 12, alMirarElDia)
            }
        }
    }
}

/**
 * Dimmed text message with the screen margins, used for the empty and no-source states.
 */
@Composable
private fun Mensaje(texto: String) {
    val m = LocalMedidas.current
    Box(Modifier.padding(start = m.margen.dp, end = m.margen.dp, top = 16.dp)) {
        Texto(texto, 14f, Piel.TENUE)
    }
}

/** Tira horizontal de días: "Todos los días" + un chip por cada día con su total. */
@Composable private fun TiraDeDias(
    inicio: LocalDate, fin: LocalDate, estrenosPorDia: Map<LocalDate, List<Estreno>>,
    seleccionado: LocalDate?, onSeleccionar: (LocalDate?) -> Unit,
) {
    // Mobile drops the "Día" label to save width.
    val m = LocalMedidas.current
    Box(Modifier.fillMaxWidth().padding(horizontal = m.margen.dp)) {
        CajaChips(if (m.movil) null else "Día", Modifier.fillMaxWidth()) {
            Box(Modifier.weight(1f).correDeLado("días")) {
                NavFila(Modifier.padding(horizontal = 2.dp), "días", espacio = 8.dp) {
                    Chip("Todos los días", seleccionado == null, { onSeleccionar(null) }, Icons.Rounded.CalendarMonth)
                    // The loop covers every date from `inicio` to `fin` inclusive, so days with no
                    // entries still get a chip, drawn inactive because their total is 0.
                    var d = inicio
                    while (!d.isAfter(fin)) {
                        val total = estrenosPorDia[d]?.size ?: 0
                        // Copia fija del día para el clic; `d` sigue avanzando en el bucle.
                        val dia = d
                        // Tapping the chip that is already selected clears the choice (null),
                        // which goes back to the all-days view.
                        Chip("$total · ${diaCorto(d)}", seleccionado == d, { onSeleccionar(if (seleccionado == dia) null else dia) },
                            etiqueta = "día $d", activo = total > 0)
                        d = d.plusDays(1)
                    }
                }
            }
        }
    }
}

/** Un día concreto: cabecera "N · Lunes" + su rejilla de carteles (más reciente primero). */
@Composable private fun UnDia(app: App, dia: LocalDate, estrenos: List<Estreno>) {
    val m = LocalMedidas.current
    Column(Modifier.padding(horizontal = m.margen.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Texto("${estrenos.size} · ${nombreDia(dia)}", tamano = if (m.movil) 16f else 17f, color = Piel.TEXTO,
            peso = FontWeight.Bold)
        // The grid below is still drawn even when this message shows; it just has no cards.
        if (estrenos.isEmpty()) Texto("No hay estrenos con estos filtros.", tamano = 14f, color = Piel.TENUE)
        NavRejilla(nombre = "rejilla del día", hueco = m.sepCartel.dp) {
            for (e in estrenos.sortedByDescending { it.fecha }) CartelEstreno(app, e)
        }
    }
}

/**
 * Tarjeta del tamaño de un cartel que avisa de cuántos estrenos más tiene el día y lo abre.
 */
@Composable
private fun VerElDia(cuantos: Int, alPulsar: () -> Unit) {
    // Same size as a poster, so it lines up with the last poster in the row.
    val medidas = LocalMedidas.current
    Enfocable("Ver el día", radio = 10.dp, alPulsar = alPulsar) { _ ->
        Column(
            Modifier
                .size(medidas.anchoCartel.dp, medidas.altoCartel.dp)
                .background(Piel.TARJETA, RoundedCornerShape(10.dp))
                .border(1.dp, Piel.BORDE, RoundedCornerShape(10.dp))
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Texto("+$cuantos", 22f, Piel.TEXTO, FontWeight.Bold, sombra = false)
            Texto("Ver el día", 14f, Piel.TEXTO, FontWeight.Bold, alineacion = TextAlign.Center)
        }
    }
}

/**
 * Abre la ficha del estreno; si aún no se conoce su id de TMDB, lo busca primero y lo apunta.
 */
private fun abrirEstreno(app: App, estreno: Estreno) {
    // With a known TMDB id the record opens at once; otherwise a toast is shown and the lookup
    // runs in the navigation scope.
    val tmdb = estreno.tmdb
    if (tmdb != null) {
        app.ir(fichaDe(estreno, tmdb))
        return
    }
    app.avisar("Buscando su ficha…")
    app.nav.alcance.launch {
        // Any exception from `resolver` is treated as "not found", so the user sees the failure
        // toast instead of a crash.
        val id = try {
            Estrenos.resolver(estreno)
        } catch (e: Exception) {
            null
        }
        if (id != null) {
            // The id found is attached to the entry before navigating, so the entry can take the
            // TMDB path without a second lookup.
            Estrenos.apuntarFicha(estreno, id)
            app.ir(fichaDe(estreno, id))
        } else {
            app.avisar("No se ha encontrado su ficha.", true)
        }
    }
}

/**
 * Abre el diálogo de filtros encima de la pantalla.
 */
fun abrirFiltros(app: App) {
    // The dialog is opened as an overlay through `app.encima`; the overlay's lambda parameter is
    // ignored.
    app.encima("País") { _ ->
        Dialogo("Filtros", 640f) {
            // The dialog height is capped at the screen height minus 190, but never below 260. A
            // height of 800 gives 610, and a height of 400 gives 260.
            val altoMaximo = maxOf(260f, LocalMedidas.current.alto - 190f)
            Column(Modifier.heightIn(max = altoMaximo.dp).verticalScroll(rememberScrollState())) {
                NavColumna(Modifier.padding(horizontal = 4.dp), "filtros", espacio = 10.dp) {
                    ContenidoFiltros(app)
                }
            }
        }
    }
}

/**
 * El día con su nombre: «Hoy», «Mañana», «Ayer» seguidos de la fecha, o solo la fecha.
 */
fun nombreDia(fecha: LocalDate): String {
    // `when` compares the date against today, tomorrow and yesterday. Only those three get a
    // relative word before the formatted date.
    val hoy = LocalDate.now()
    val relativo = when (fecha) {
        hoy -> "Hoy"
        hoy.plusDays(1) -> "Mañana"
        hoy.minusDays(1) -> "Ayer"
        else -> null
    }
    val formateado = fecha.format(DateTimeFormatter.ofPattern(patron(largo = true), local()))
    // The relative word is translated and joined with " · ". Only the plain date is capitalized,
    // through `mayuscula`.
    return if (relativo != null) Traducir.t(relativo) + " · " + formateado
    else mayuscula(formateado)
}

/**
 * The date pattern depends only on the language part of the locale and on whether the long or
 * short form is wanted.
 */
private fun patron(largo: Boolean): String = patronDia(local().language, largo)

// Locale del idioma de la app, sin la región; español si no hay ninguno.
private fun local(): Locale = Locale(Idiomas.app().substringBefore('-').ifEmpty { "es" })

// Fecha corta: «Hoy» o el día con el patrón corto del idioma.
private fun diaCorto(fecha: LocalDate): String {
    // Today gets the translated word alone; every other day is formatted with the short pattern
    // and capitalized.
    if (fecha == LocalDate.now()) return Traducir.t("Hoy")
    return mayuscula(fecha.format(DateTimeFormatter.ofPattern(patron(largo = false), local())))
}

/**
 * The Simkl id is passed only when it is not empty and "simkl" is among the entry's sources;
 * otherwise the record gets null for it.
 */
private fun fichaDe(estreno: Estreno, id: String): Vista.Ficha {
    val simkl = estreno.simkl.takeIf { it.isNotEmpty() && "simkl" in estreno.origen }
    return Vista.Ficha(estreno.tipo, id, simkl)
}

private fun rangoTexto(ini: LocalDate, fin: LocalDate): String {
    // The pattern is chosen by language, and the same formatter is used for both ends of the
    // range.
    val p = patronRango(local().language)
    val fmt = DateTimeFormatter.ofPattern(p, local())
    val a = ini.format(fmt)
    // A one-day range shows a single date; otherwise both ends are joined with an en dash.
    return if (ini == fin) a else a + " – " + fin.format(fmt)
}

// Pone en mayúscula la primera letra según el idioma de la app.
private fun mayuscula(s: String) = s.replaceFirstChar { it.titlecase(local()) }

// Posición del anuncio dentro de un día: uno de cada dos días, alternando entre 3 y 7.
private fun sitioDelAnuncio(indice: Int): Int? {
    // Only even row indexes get an ad, and only when `Anuncios.tocan()` allows it. Index 0 gives
    // slot 3, index 2 gives slot 7, and index 4 gives slot 3 again. Odd indexes get null.
    if (indice % 2 == 0 && Anuncios.tocan()) {
        return if (indice / 2 % 2 == 0) 3 else 7
    }
    return null
}
