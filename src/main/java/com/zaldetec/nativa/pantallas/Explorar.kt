package com.zaldetec.nativa.pantallas

import java.util.Locale
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material.icons.rounded.FilterList
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Selector
import com.zaldetec.nativa.ui.Texto
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.nav.Dentro
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.NavRejilla
import com.zaldetec.nativa.nav.Tipo
import com.zaldetec.nativa.nav.rememberGrupo
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.LocalEscala
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.correVertical
import com.zaldetec.nativa.ui.hueco
import com.zaldetec.nativa.ui.rebote
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.zaldetec.nativa.nav.GrupoUi
import com.zaldetec.nativa.nav.grupo
import com.zaldetec.nativa.ui.Medidas
import com.zaldetec.nativa.ui.grupoDeCristal
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material.icons.rounded.AllInclusive
import androidx.compose.material.icons.rounded.JoinFull
import androidx.compose.material.icons.rounded.JoinInner
import com.zaldetec.nativa.ui.Chip
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.rounded.PersonSearch
import com.zaldetec.nativa.catalogo.Generos
import com.zaldetec.nativa.nav.NavFilaPartida
import com.zaldetec.nativa.ui.Campo
import kotlin.math.min
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.rounded.FilterAltOff
import androidx.compose.material.icons.rounded.PersonAddAlt1
import androidx.compose.material.icons.rounded.Search
import androidx.compose.ui.graphics.vector.ImageVector
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.ui.Vista
import com.zaldetec.nativa.ui.aEscala
import com.zaldetec.nativa.ui.encendidoOCristal
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.layout.layout
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.Tmdb

// Ordenación disponible.
private val ORDENES_TODOS = listOf(
    "popularidad" to "Popularidad", "nota" to "Nota", "fecha" to "Fecha de estreno",
    "votos" to "Nº de votos", "titulo" to "Título", "recaudacion" to "Recaudación",
)


/** Cabecera móvil del explorador: título, recuento, orden y, con los filtros abiertos, sus módulos. */
@Composable
private fun ArribaMovil(
    filtros: FiltrosExplorar,
    onCambio: (FiltrosExplorar) -> Unit,
    onAplicar: () -> Unit,
    anios: List<Int?>,
    anio: Int,
    margen: Float = 0f,
) {
    val estadoExplorar = EstadoExplorar
    Column(Modifier.ensanchar(margen.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Texto("Explorar", 24.0f, Piel.TEXTO, FontWeight.ExtraBold)
            Texto(estadoExplorar.cuenta, 13.0f, Piel.TENUE, lineas = 1)
        }
        // Número de filtros activos, mostrado en el botón de filtros
        val activos = listOf(
            filtros.tipo != "ambas",
            !filtros.generos.isEmpty(),
            filtros.desde != null || filtros.hasta != null,
            filtros.nota > 0.0,
            filtros.votos > 0,
            filtros.idioma.length > 0,
            filtros.duracion > 0,
            !filtros.personas.isEmpty()
        ).count { it }
        NavFila(Modifier.ensanchar(margen.dp).onGloballyPositioned(::alMedirCabecera), "cabecera", espacio = 8.dp) {
            filaCabecera(onCambio, filtros, estadoExplorar, onAplicar, activos)
        }
        // With the filters closed the filter modules are never composed.
        if (estadoExplorar.abiertos) {
            // Only the first module gets the margin as top padding. It separates the modules from the
            // header row.
            Modulo("Tipo", Modifier.padding(top = margen.dp)) { FiltroTipo(filtros, estadoExplorar) }
            Modulo("Años") { filtroAnios(filtros, estadoExplorar, anio, anios) }
        }
    }
}

/**
 * Runs on every layout pass of the header. It stores the latest coordinates before measuring so
 * the panel works from the current header position.
 */
private fun alMedirCabecera(coordinates: LayoutCoordinates) {
    val panel = PanelFiltros
    panel.trozoCab = coordinates
    panel.medir()
}

@Composable
private fun RowScope.filaCabecera(onCambio: (FiltrosExplorar) -> Unit, filtros: FiltrosExplorar, estado: EstadoExplorar, onAplicar: () -> Unit, activos: Int) {
    val etiquetas = ORDENES.map { it.second }
    val posicion = ORDENES.indexOfFirst { it.first == filtros.orden }
    // indexOfFirst gives -1 when the current order isn't in the list. Clamping to 0 makes the
    // selector show the first entry instead of an invalid index.
    val indice = posicion.coerceAtLeast(0)
    Selector("Ordenar por", etiquetas, indice, { elegido -> alElegirOrden(onCambio, filtros, estado, onAplicar, elegido) }, 150.0f, false)
    val textoSentido = if (filtros.asc) "Ascendente (pulsa para descendente)" else "Descendente (pulsa para ascendente)"
    Boton(textoSentido, { alCambiarSentido(onCambio, filtros, estado, onAplicar) }, if (filtros.asc) Icons.Rounded.ArrowUpward else Icons.Rounded.ArrowDownward, Estilo.ICONO, "Sentido")
    // Each criterion counts once. For example, a year range with both ends set, plus one
    // genre, gives "Filtros · 2".
    val etiquetaFiltros = if (activos > 0) "Filtros · " + activos else "Filtros"
    Boton(etiquetaFiltros, { estado.abiertos = !estado.abiertos }, if (estado.abiertos) Icons.Rounded.ExpandLess else Icons.Rounded.FilterList, if (estado.abiertos) Estilo.ROSA else Estilo.CONTORNO, "Plegar filtros")
}

private fun alElegirOrden(onCambio: (FiltrosExplorar) -> Unit, filtros: FiltrosExplorar, estado: EstadoExplorar, onAplicar: () -> Unit, indice: Int) {
    // Picking an order resets the direction: "titulo" starts ascending and every other order
    // starts descending, whatever the previous direction was.
    onCambio(filtros.copy(orden = ORDENES[indice].first, asc = ORDENES[indice].first == "titulo"))
    // Changes apply at once only while the filter panel is closed. With it open they stay in the
    // draft filters until the panel's own apply action runs.
    if (!estado.abiertos) {
        onAplicar()
    }
}

private fun alCambiarSentido(onCambio: (FiltrosExplorar) -> Unit, filtros: FiltrosExplorar, estado: EstadoExplorar, onAplicar: () -> Unit) {
    onCambio(filtros.copy(asc = !filtros.asc))
    // Same rule as for the order: apply immediately only when the panel is closed.
    if (!estado.abiertos) {
        onAplicar()
    }
}

/** Bloque con un texto y, si se da, un contenido debajo. */
@Composable
private fun Modulo(texto: String, modifier: Modifier = Modifier, extra: (@Composable () -> Unit)? = null) {
    Column(
        modifier.fillMaxWidth().padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(texto, color = Piel.TEXTO, style = MaterialTheme.typography.bodyLarge)
        extra?.invoke()
    }
}

/** Relanza la búsqueda tras pausa (anti-spam por tecleo/selección). */
internal fun buscar(m: Medidas, e: EstadoExplorar, alma: CoroutineScope, pronto: MutableState<Job?>) {
    if (m.movil) e.abiertos = false       // En móvil el panel cede la pantalla a los resultados.
    pronto.value?.cancel()
    pronto.value = alma.launch {
        delay(350L)
        // The turn advances only after the pause, so a keystroke that cancels during the delay
        // leaves the current turn, count and results untouched.
        e.buscarTurno()
    }
}

/**
 * La pantalla «Explorar» entera: panel de filtros y la rejilla con los
 * resultados, con la previa al lado si no es móvil. La lógica vive en
 * [EstadoExplorar] y [Descubridor].
 *
 * Parámetros:
 *   app   : la app; se pasa a los filtros y a la rejilla.
 */
@Composable
fun PantallaExplorar(app: App) {
    val m = LocalMedidas.current; val escala = LocalEscala.current
    // EstadoExplorar is used without being built, so filters and results outlive this composition.
    val e = EstadoExplorar                                 // la caja de trabajo
    val alma = rememberCoroutineScope()                    // para lanzar y cancelar búsquedas
    val previa = remember { Cabecera() }                   // la previa que se reusa
    val pronto = remember { mutableStateOf<Job?>(null) }   // temporizador del debounce
    val tarea = remember { mutableStateOf<Job?>(null) }    // la búsqueda de personas sugeridas
    // Before any search, buscado is null and nothing counts as pending. After one, any change to
    // the filters makes the results stale until «Buscar» is pressed again.
    val hayPendiente = e.buscado != null && e.buscado != e.f
    val seMuestra = when {
        e.buscado == null && e.obras.isEmpty() -> "Elige qué buscar (tipo, años, géneros, nota, orden o una persona) y pulsa «Buscar»."
        hayPendiente -> "Pulsa «Buscar» para ver lo que cumple estos filtros."
        // The !buscando check stops "nothing matches" from showing while a search has just emptied
        // the list and is still waiting.
        e.buscado != null && e.obras.isEmpty() && !e.buscando -> "Nada cumple esos filtros."
        else -> ""
    }
    // The callbacks below copy from this snapshot of the filters taken at composition time. Each
    // change starts from what the screen is currently showing.
    val f = e.f
    val hoy = LocalDate.now().year
    // null comes first and means no year limit. It is followed by next year down to 1900, so the
    // list holds hoy − 1900 + 3 entries.
    val anios = listOf(null) + ((hoy + 1) downTo 1900).toList()

  val desliza = rememberScrollState()
  val densidad = LocalDensity.current.density
  Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
    NavColumna(
        Modifier.weight(1f).fillMaxHeight().verticalScroll(desliza)
            .padding(start = m.margen.dp, top = 12.dp, end = m.margen.dp, bottom = 24.dp),
        nombre = "explorar", espacio = 12.dp,
    ) {
        // ── Panel de filtros ──
        val grupo = rememberGrupo(Tipo.COLUMNA, "filtros", false, true)
        // Con el foco en lo más bajo de los filtros, la página sube para enseñar lo que sigue.
        LaunchedEffect(app.nav.foco) { ajustarFoco(app.nav.foco, grupo, densidad, desliza) }
        Dentro(grupo) {
            ColumnaExplorar(grupo, m, f, e, alma, anios, hoy, 12f, pronto)
        }
        if (e.abiertos) {
            Modulo("Géneros") {
                Row(verticalAlignment = Alignment.CenterVertically) { cabeceraGeneros(e, f, app) }
                if (e.generosAbiertos) NavFila(nombre = "alcance de géneros", espacio = 8.dp) { opcionesAlcance(f, e) }
                NavFilaPartida(nombre = "géneros", espacio = 8.dp) { GenerosChips(e, Generos.TODOS.map { it.first }, f, this) }
            }
            NavFilaPartida(nombre = "valoración", espacio = 16.dp) { ValoracionSegunFila(f, e) }
            Modulo("Personas") { PersonasColumna(e, escala, m, alma, f, tarea) }
        }
        NavFila(Modifier.onGloballyPositioned(::medirTrozoAbajo), nombre = "buscar", espacio = 8.dp) { BotonesBuscar(m, e, alma, pronto) }
        // Tras buscar, la línea del resultado se trae a la vista (con los filtros abiertos cae bajo el borde).
        val traer = remember { BringIntoViewRequester() }
        LaunchedEffect(seMuestra) { if (e.buscado != null && !hayPendiente && seMuestra.isNotEmpty()) { withFrameNanos {}; traer.bringIntoView() } }
        if (seMuestra.isNotEmpty()) Modulo(seMuestra, Modifier.bringIntoViewRequester(traer))
        // ── Rejilla de resultados ──
        NavFilaPartida(nombre = "rejilla", espacio = 12.dp) { ResultadosExplorar(e, alma, app, previa) }
    }
    // The side preview is only shown when not on mobile. It shares the previa instance that the
    // posters receive.
    if (!m.movil) PanelPrevia(previa)
  } // cierre de row para pantalla total
}  // /PantallaExplorar

/**
 * Mobile delegates the whole header to ArribaMovil; otherwise a header row is shown, with the Tipo
 * and Años modules only while the filter panel is open.
 */
@Composable
private fun ColumnaExplorar(
    ui: GrupoUi, medidas: Medidas, filtros: FiltrosExplorar, estado: EstadoExplorar,
    scope: CoroutineScope, anios: List<Int?>, anio: Int, cUlt: Float, state: MutableState<Job?>,
) {
    Column(
        modifier = Modifier.grupo(ui),
        verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start,
    ) {
        if (medidas.movil) {
            ArribaMovil(filtros, { poner(estado, it) }, { buscar(medidas, estado, scope, state) },
                anios, anio, cUlt)
        } else {
            // Registers the header's position so the filter panel can measure itself against it
            Row(Modifier.ensanchar(cUlt.dp).onGloballyPositioned { PanelFiltros.trozoCab = it; PanelFiltros.medir() },
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Texto("Explorar", 30f, Piel.TEXTO, FontWeight.ExtraBold)
                Texto(estado.cuenta, 13f, Piel.TENUE)
                Spacer(Modifier.weight(1f))
                NavFila(nombre = "cabecera", espacio = 12.dp) {
                    ControlesOrden(filtros, estado, medidas, scope, state)
                }
            }

            if (estado.abiertos) {
                // «Años» va en su propia fila: junto a «Tipo» no le cabe el selector «Hasta».
                Modulo("Tipo", Modifier.padding(top = cUlt.dp)) { FiltroTipo(filtros, estado) }
                Modulo("Años") { filtroAnios(filtros, estado, anio, anios) }
            }
        }
    }
}

@Composable
private fun ControlesOrden(
    filtros: FiltrosExplorar, estado: EstadoExplorar,
    medidas: Medidas, scope: CoroutineScope, state: MutableState<Job?>,
) {
    val etiquetas = ORDENES.map { it.second }; val i = ORDENES.indexOfFirst { it.first == filtros.orden }
    // indexOfFirst gives -1 when filtros.orden is not in ORDENES, so the selector falls back to
    // the first entry.
    Selector("Ordenar por", etiquetas, if (i >= 0) i else 0, {
        // Picking an order also resets the direction: ascending only for "titulo", descending for
        // every other key.
        poner(estado, filtros.copy(orden = ORDENES[it].first, asc = ORDENES[it].first == "titulo"))
        // While the filter panel is open the change is only stored and no search runs here; with
        // it closed the search starts at once.
        if (!estado.abiertos) buscar(medidas, estado, scope, state)
    }, 161f)
    Boton(
        if (filtros.asc) "Ascendente (pulsa para descendente)" else "Descendente (pulsa para ascendente)",
        { poner(estado, filtros.copy(asc = !filtros.asc)); if (!estado.abiertos) buscar(medidas, estado, scope, state) },
        if (filtros.asc) Icons.Rounded.ArrowUpward else Icons.Rounded.ArrowDownward, Estilo.ICONO, "Sentido",
    )
    // Toggling the panel changes only estado.abiertos and never starts a search.
    Boton(
        if (estado.abiertos) "Ocultar filtros" else "Mostrar filtros",
        { estado.abiertos = !estado.abiertos },
        if (estado.abiertos) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore, Estilo.TENUE, "Plegar filtros",
    )
}

@Composable
private fun FiltroTipo(filtros: FiltrosExplorar, estado: EstadoExplorar) {
    NavFila(
        Modifier.background(Color(0x1AFFFFFF), RoundedCornerShape(12.dp)).grupoDeCristal(RoundedCornerShape(12.dp)).border(1.dp, Piel.BORDE, RoundedCornerShape(12.dp)).padding(4.dp, 0.dp, 4.dp, 0.dp),
        "tipo", espacio = 2.dp,
    ) {
        // Each value is compared against filtros.tipo, so exactly one segment shows as selected
        // when tipo holds one of these three strings.
        listOf(Triple("ambas", "Todo", Icons.Rounded.Apps), Triple("pelicula", "Películas", Icons.Rounded.Movie), Triple("serie", "Series", Icons.Rounded.Tv)).forEach { (valor, label, ic) ->
            // Duration only applies to movies; other types reset it
            Segmento(label, ic, filtros.tipo == valor) { poner(estado, filtros.copy(tipo = valor, duracion = if (valor == "pelicula") filtros.duracion else 0)) }
        }
    }
}

// Secciones de filtros de Explorar: el rango de años, la cabecera de géneros y los
// segmentos "con todos" / "con alguno".
// Usados aquí, declarados en otra parte de este archivo:
// @Composable fun CabeceraPlegable(titulo: String, abierto: Boolean, nombre: String, alternar: () -> Unit)
// fun poner(estado: EstadoExplorar, filtros: FiltrosExplorar)
// @Composable fun Segmento(etiqueta: String, icono: ImageVector, seleccionado: Boolean, nombre: String, alElegir: () -> Unit)
// fun enfocarTrasPintar(app: App, texto: String)

/** Cabecera que pliega y despliega lo de debajo: su título y la flecha. */
@Composable
private fun CabeceraPlegable(titulo: String, abierto: Boolean, nombre: String, alternar: () -> Unit) {
    Enfocable(nombre, radio = 8.dp, alPulsar = alternar) { _ ->
        Row(Modifier.padding(horizontal = 8.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Texto(titulo, 14f, Piel.TEXTO, FontWeight.SemiBold)
            Icon(if (abierto) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore, null, tint = Piel.TENUE)
        }
    }
}

// Fila de años: el chip "Todos los años" y los selectores "Desde" y "Hasta".
@Composable
private fun filtroAnios(
    filtros: FiltrosExplorar,
    estado: EstadoExplorar,
    anioActual: Int,
    listaAnios: List<Int?>,
) {
    NavFila(nombre = "años", espacio = 10.dp) {
        selectoresAnios(filtros, estado, anioActual, listaAnios)
    }
}

/**
 * Con todos los años elegidos, el chip pasa a la última década (de [anioActual] - 10
 * a [anioActual]); si no, quita el rango. Los selectores solo se habilitan con un rango.
 */
@Composable
private fun RowScope.selectoresAnios(
    filtros: FiltrosExplorar,
    estado: EstadoExplorar,
    anioActual: Int,
    listaAnios: List<Int?>,
) {
    // An empty range, with both bounds null, counts as "all years".
    val todos = filtros.desde == null && filtros.hasta == null

    Chip(
        "Todos los años",
        todos,
        {
            // This toggles. From "all years" it sets the last decade, so with anioActual 2024 the
            // range is 2014 to 2024. Otherwise it clears both bounds.
            val desde = if (todos) anioActual - 10 else null
            val hasta = if (todos) anioActual else null
            poner(estado, filtros.copy(desde = desde, hasta = hasta))
        },
        Icons.Rounded.AllInclusive,
    )

    // Labels keep the order of listaAnios, so the index from alElegir maps straight back to a
    // year. Null entries are shown as "Cualquiera".
    val etiquetas = listaAnios.map { it?.toString() ?: "Cualquiera" }

    Selector(
        "Desde",
        etiquetas,
        listaAnios.indexOf(filtros.desde),
        { poner(estado, filtros.copy(desde = listaAnios[it])) },
        127f,
        enabled = !todos,
    )

    Selector(
        "Hasta",
        etiquetas,
        listaAnios.indexOf(filtros.hasta),
        { poner(estado, filtros.copy(hasta = listaAnios[it])) },
        127f,
        enabled = !todos,
    )
}

/**
 * Cabecera plegable de géneros. Plegada y con varios géneros elegidos, el título
 * indica el modo (con todos / con alguno). Al abrir se enfoca el segmento del modo
 * activo; al cerrar, la propia cabecera.
 */
@Composable
private fun RowScope.cabeceraGeneros(estado: EstadoExplorar, filtros: FiltrosExplorar, app: App) {
    val titulo = if (!estado.generosAbiertos && filtros.generos.size > 1) {
        if (filtros.todos) "Géneros · con todos" else "Géneros · con alguno"
    } else {
        "Géneros"
    }
    CabeceraPlegable(titulo, estado.generosAbiertos, "Géneros") {
        // Read before flipping, so the focus target follows the previous state. Closing focuses
        // the header, and opening focuses the active mode segment.
        val abiertos = estado.generosAbiertos
        estado.generosAbiertos = !abiertos
        // Focus is moved only when navigation is not by touch.
        if (!app.nav.porToque) {
            app.enfocarTrasPintar(
                if (abiertos) "Géneros"
                else if (filtros.todos) "géneros: con todos" else "géneros: con alguno",
            )
        }
    }
}

// Modo de combinación de los géneros elegidos: todos a la vez o cualquiera de ellos.
@Composable
private fun RowScope.opcionesAlcance(filtros: FiltrosExplorar, estado: EstadoExplorar) {
    // These names must match the strings passed to enfocarTrasPintar in cabeceraGeneros, or focus
    // on opening finds no segment.
    Segmento(
        "Con todos",
        Icons.Rounded.JoinInner,
        filtros.todos,
        "géneros: con todos",
    ) { poner(estado, filtros.copy(todos = true)) }

    Segmento(
        "Con alguno",
        Icons.Rounded.JoinFull,
        !filtros.todos,
        "géneros: con alguno",
    ) { poner(estado, filtros.copy(todos = false)) }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun GenerosChips(
    estado: EstadoExplorar,
    generos: List<String>,
    f: FiltrosExplorar,
    scope: FlowRowScope,
) {
    // Shows every genre while the list is open, otherwise only the selected ones.
    val ver = if (estado.generosAbiertos) generos else f.generos
    // Each tap toggles the genre in f.generos. While the list is closed, only selected genres
    // show, so tapping one removes its chip.
    ver.forEach { g ->
        Chip(
            Generos.etiqueta(g),
            f.generos.contains(g),
            {
                val nuevos = if (f.generos.contains(g)) f.generos - g else f.generos + g
                poner(estado, f.copy(generos = nuevos))
            },
            etiqueta = g,
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.ValoracionSegunFila(
    f: FiltrosExplorar,
    estado: EstadoExplorar,
) {
    // remember(estado) keeps one lambda until estado changes.
    val setVal = remember(estado) { { nuevo: FiltrosExplorar -> poner(estado, nuevo) } }
    ValoracionEIdioma(f, setVal)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RowScope.IdiomaFila(
    f: FiltrosExplorar,
    estado: EstadoExplorar,
) {
    val setI = remember(estado) { { nuevo: FiltrosExplorar -> poner(estado, nuevo) } }
    ValoracionEIdioma(f, setI)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PersonasColumna(
    estado: EstadoExplorar,
    dp: Float,
    medidas: Medidas,
    scope: CoroutineScope,
    f: FiltrosExplorar,
    buscarJob: MutableState<Job?>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        NavFilaPartida(nombre = "personas", espacio = 12.dp) { PersonasContenido(estado, dp, medidas, scope, f, buscarJob, this) }
        // The suggestions row is composed only while there is at least one suggestion.
        if (estado.sugeridas.isNotEmpty()) {
            NavFilaPartida(nombre = "sugeridas", espacio = 8.dp) { SugeridasContenido(estado, f) }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PersonasContenido(
    estado: EstadoExplorar,
    dp: Float,
    medidas: Medidas,
    scope: CoroutineScope,
    f: FiltrosExplorar,
    buscarJob: MutableState<Job?>,
    scope2: FlowRowScope,
) {
    // Caps the field at 400 scaled by dp or the width left after both margins and 16 more,
    // whichever is smaller, then divides by dp again. With dp 2, ancho 1080 and margen 24 this is
    // min(800, 1016) = 800, passed as 400.
    val anchoPx = min(400f * dp, medidas.ancho - medidas.margen * 2 - 16)
    Campo(
        "Añadir persona (actor, director...)",
        estado.persona,
        {
            estado.persona = it
            // A new search replaces the one still running.
            buscarJob.value?.cancel()
            buscarJob.value = scope.launch { sugerirPersonas(it, estado, f) }
        },
        anchoPx / dp,
        icono = Icons.Rounded.PersonSearch,
        descripcion = "Añadir persona",
        alEntrar = {
            val primera = estado.sugeridas.firstOrNull()
            if (primera != null) {
                // Reads estado.f when Enter is pressed, not the f this composable received, and
                // adds only the first suggestion. With no suggestions, Enter does nothing.
                poner(estado, estado.f.copy(personas = estado.f.personas + primera))
                // Clearing the text and the suggestions empties estado.sugeridas, which hides the
                // "sugeridas" row.
                estado.persona = ""
                estado.sugeridas = emptyList()
            }
        },
    )
    // Removing a person drops every entry with that id, not just the tapped one.
    f.personas.forEach { (id, nombre) ->
        Chip(
            nombre,
            true,
            {
                val nuevas = f.personas.filterNot { it.first == id }
                poner(estado, f.copy(personas = nuevas))
            },
            iconoFinal = Icons.Default.Close,
            etiqueta = "Quitar a $nombre",
        )
    }
}

@Composable
private fun FlowRowScope.SugeridasContenido(
    estado: EstadoExplorar,
    f: FiltrosExplorar,
) {
    SugerenciasPersonas(estado, f)
}

/** Chips de personas sugeridas: al elegir una se suma a los filtros y se vacían las sugerencias. */
@Composable
internal fun FlowRowScope.SugerenciasPersonas(explorar: EstadoExplorar, f: FiltrosExplorar) {
    for (pair in explorar.sugeridas) {
        Chip(
            pair.second,
            false,
            {
                // The chosen person is appended to a copy of the filters and the whole object is
                // replaced, so the old filter value is never changed in place.
                poner(explorar, f.copy(personas = f.personas + pair))
                // Emptying the query and the suggestions removes these chips once a person has
                // been added.
                explorar.persona = ""
                explorar.sugeridas = emptyList()
            },
            Icons.Rounded.PersonAddAlt1,
        )
    }
}

/** Guarda la posición del trozo inferior del panel de filtros y lo vuelve a medir. */
internal fun medirTrozoAbajo(coordenadas: LayoutCoordinates) {
    // The coordinates must be stored before measuring, so the panel measures against the latest
    // layout.
    PanelFiltros.trozoAbajo = coordenadas
    PanelFiltros.medir()
}

@Composable
internal fun RowScope.BotonesBuscar(
    medidas: Medidas,
    explorar: EstadoExplorar,
    scope: CoroutineScope,
    state: MutableState<Job?>,
) {
    Boton("Buscar", { buscar(medidas, explorar, scope, state) }, Icons.Rounded.Search, Estilo.ROSA)
    Boton(
        "Limpiar filtros",
        {
            // Resetting the filters, the results, the count and the person search together leaves
            // no stale results showing after the filters are cleared.
            state.value?.cancel()
            // The running search goes on under NonCancellable: a new turn drops what it brings.
            explorar.turno += 1; explorar.buscando = false
            explorar.f = FiltrosExplorar()
            explorar.buscado = null
            explorar.obras.clear()
            explorar.cuenta = ""
            explorar.persona = ""
            explorar.sugeridas = emptyList()
        },
        Icons.Rounded.FilterAltOff,
        Estilo.TENUE,
    )
}

/** Carteles de los resultados y, si quedan páginas o se está buscando, la caja "ver más". */
@Composable
internal fun FlowRowScope.ResultadosExplorar(
    explorar: EstadoExplorar,
    scope: CoroutineScope,
    app: App,
    cabecera: Cabecera,
) {
    for (obra in explorar.obras) {
        Cartel(
            obra,
            onClic = { app.ir(Vista.Ficha(obra.tipo, obra.tmdb)) },
            onFoco = { cabecera.obra = obra },
        )
    }
    // The box is shown while a search runs, even with no more pages left, but never over an empty
    // result list.
    if ((explorar.fuente?.hayMas == true || explorar.buscando) && explorar.obras.isNotEmpty()) {
        CajaVerMas(explorar.buscando) {
            // The box stays visible during a load, so this check stops a second page load from
            // starting while one is running.
            if (!explorar.buscando) {
                scope.launch { explorar.cargarMas() }
            }
        }
    }
}

/**
 * Callers pass a whole new filter object; this replaces the current one outright.
 */
internal fun poner(explorar: EstadoExplorar, f: FiltrosExplorar) {
    explorar.f = f
}

@Composable
private fun Segmento(
    label: String,
    icon: ImageVector,
    active: Boolean,
    width: String = label,
    onClick: () -> Unit,
) {
    Enfocable(width, radio = 8.dp, alPulsar = onClick) { _ ->
        Row(
            modifier = (if (active) Modifier.encendidoOCristal(RoundedCornerShape(8.dp)) else Modifier)
                .padding(horizontal = 14.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(aEscala(16f)),
                tint = if (active) Color.White else Piel.TEXTO,
            )
            Texto(
                label,
                13f,
                if (active) Color.White else Piel.TEXTO,
                FontWeight.SemiBold,
                sombra = active,
            )
        }
    }
}

private fun Double.formatear(decimales: Int): String = String.format(Locale.ROOT, "%.${decimales}f", this)

private fun fraccionALocal(f: Double): String = (f - 0.05).formatear(1).replace('.', ',')

/**
 * 21 steps, from 0.0 to 10.0 in halves. Step 0 means no filter.
 */
private val NOTAS = (0..20).map { (it * 0.5) to if (it == 0) "Cualquiera" else fraccionALocal(it * 0.5) }

private val VOTOS = listOf(0 to "Cualquiera", 100 to "> 100", 1000 to "> 1K", 5000 to "> 5K", 20000 to "> 20K", 50000 to "> 50K", 200000 to "> 200K")

/** Idiomas que ofrece el filtro de Explorar: código y nombre visible. */
val IDIOMAS_EXPLORAR = listOf("" to "Cualquiera", "en" to "Inglés", "es" to "Español", "ko" to "Coreano", "ja" to "Japonés", "hi" to "Hindi", "fr" to "Francés", "de" to "Alemán", "it" to "Italiano", "tr" to "Turco", "th" to "Tailandés", "sv" to "Sueco", "da" to "Danés")
/**
 * Each entry is (min minutes, max minutes, label).
 */
internal val DURACIONES = listOf(Triple(0, 0, "Cualquiera"), Triple(0, 90, "Hasta 90′"), Triple(90, 120, "90–120′"), Triple(120, 999, "> 120′"))

@Composable
private fun ValoracionEIdioma(f: FiltrosExplorar, alCambiar: (FiltrosExplorar) -> Unit) {
    Modulo("Valoración") {
        // Con TMDb libre la nota mínima se oculta, salvo que ya haya una puesta.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            val an = 127f
            if (!Tmdb.esLibre || f.nota > 0) {
                // Matching is an exact Double comparison. A `nota` that is not a half step gives
                // index -1.
                Selector("Nota mínima", NOTAS.map { it.second }, NOTAS.indexOfFirst { it.first == f.nota }, { i -> alCambiar(f.copy(nota = NOTAS[i].first)) }, anchoDp = an)
            }
            Selector(
                "Votos mínimos", VOTOS.map { if (it.first >= 1000) conMiles(it.first) else it.second },
                VOTOS.indexOfFirst { it.first == f.votos }, { i -> alCambiar(f.copy(votos = VOTOS[i].first)) }, anchoDp = an,
            )
        }
    }
    // La duración solo se ofrece para películas sin filtro de personas.
    val conDuracion = f.tipo == "pelicula" && f.personas.isEmpty()
    Modulo(if (conDuracion) "Idioma y duración" else "Idioma") {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Selector("Idioma original", IDIOMAS_EXPLORAR.map { it.second }, IDIOMAS_EXPLORAR.indexOfFirst { it.first == f.idioma }, { i -> alCambiar(f.copy(idioma = IDIOMAS_EXPLORAR[i].first)) }, anchoDp = 144f)
            if (conDuracion) {
                // `f.duracion` is an index into DURACIONES, not a minute count. Index 0 means no
                // limit.
                Selector("Duración", DURACIONES.map { it.third }, f.duracion, { i -> alCambiar(f.copy(duracion = i)) }, anchoDp = 161f)
            }
        }
    }
}

/** Pide el foco sobre `key` recién tras pintar, con una corrutina en el alcance del nav. */
private fun App.enfocarTrasPintar(key: String) {
    nav.alcance.launch {
        // Waiting one frame first lets the newly composed target exist before `enfocar` runs.
        withFrameNanos { }
        enfocar(key)
    }
}

/** Ensancha el hijo `d` por cada lado: lo mide con `2·d` más de ancho máximo, reporta el ancho
 *  medido sin ese extra y lo coloca corrido a la izquierda la mitad del extra. */
private fun Modifier.ensanchar(d: Dp): Modifier =
    if (d == 0.dp) this else this.layout { medible, restr ->
        val extra = (d.toPx() * 2).toInt()
        // minWidth drops to 0 so the child may end up narrower than the extra. An unbounded
        // maximum is left as is.
        val ancha = medible.measure(restr.copy(minWidth = 0, maxWidth = if (restr.hasBoundedWidth) restr.maxWidth + extra else restr.maxWidth))
        // If the child measures narrower than the extra, the width is clamped to 0 rather than
        // going negative.
        val ancho = (ancha.width - extra).coerceAtLeast(0)
        layout(ancho, ancha.height) {
            // place() (no placeRelative): no se espeja en layout RTL.
            ancha.place(-extra / 2, 0)
        }
    }

/**
 * This is a getter, so the list is rebuilt on every read.
 */
private val ORDENES get() = Catalogos.ordenesPara(ORDENES_TODOS, "")
