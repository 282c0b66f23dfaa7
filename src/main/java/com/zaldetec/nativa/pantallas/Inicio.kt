package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Traducir
import org.json.JSONObject
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.layout.onSizeChanged
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Vista
import com.zaldetec.nativa.ui.alAsomar
import com.zaldetec.nativa.ui.correDeLado
import com.zaldetec.nativa.ui.filaArriba
import com.zaldetec.nativa.ui.soloALaVista
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.unit.IntSize
import com.zaldetec.nativa.catalogo.Fuente
import com.zaldetec.nativa.catalogo.Rellenar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import com.zaldetec.nativa.datos.Biblioteca
import androidx.compose.runtime.CompositionLocalProvider
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.Nuevos
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import com.zaldetec.nativa.addons.Dedicados
import com.zaldetec.nativa.catalogo.Logo
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.Nodo
import com.zaldetec.nativa.ui.Etiqueta
import com.zaldetec.nativa.ui.Medidas
import com.zaldetec.nativa.ui.TextoQueCabe
import com.zaldetec.nativa.ui.llegada
import kotlin.math.abs
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
import com.zaldetec.nativa.datos.Guardado
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Estilo
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlendModeColorFilter
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.style.TextAlign
import coil3.compose.AsyncImage
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.ui.ImagenQueLlega
import com.zaldetec.nativa.ui.Rendimiento
import com.zaldetec.nativa.ui.fundidoAbajo
import com.zaldetec.nativa.ui.profundidad
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.rounded.ArrowForward
import androidx.compose.material.icons.rounded.CollectionsBookmark
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.MovieFilter
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.ui.Animar
import com.zaldetec.nativa.ui.aEscala
import com.zaldetec.nativa.ui.hex
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.datos.Parental
import com.zaldetec.nativa.datos.Progreso
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.produceState
import android.os.SystemClock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.StrokeCap
import kotlinx.coroutines.delay
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Red
import com.zaldetec.nativa.ui.correVertical
import com.zaldetec.nativa.ui.desplazado
import com.zaldetec.nativa.ui.hueco
import com.zaldetec.nativa.ui.rebote
import kotlinx.coroutines.CancellationException
import androidx.compose.foundation.verticalScroll
import com.zaldetec.nativa.ui.AlinearFilas
import com.zaldetec.nativa.ui.DentroDeFilas
import com.zaldetec.nativa.ui.DentroDePagina
import com.zaldetec.nativa.ui.FinDeFilas
import com.zaldetec.nativa.ui.LocalDeslizado
import com.zaldetec.nativa.ui.PaginaSinMargenAbajo
import com.zaldetec.nativa.ui.rememberFilasArriba
import com.zaldetec.nativa.ui.ventana
import com.zaldetec.nativa.ui.vistaDeFilas
import kotlin.jvm.internal.Ref
import kotlin.Pair
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.ui.Delante
import com.zaldetec.nativa.ui.FondoEntero
import com.zaldetec.nativa.ui.ReglasAlto
import com.zaldetec.nativa.ui.RelojEnCabecera
import com.zaldetec.nativa.ui.LocalEscala
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.material.icons.rounded.Extension
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector

/** Línea de datos de la portada: año, tipo, duración o temporadas y, en series, el estado. */
@Composable
private fun DatosDePortada(obra: Obra, json: JSONObject?) {
    // Movies use release_date and series use last_air_date, then first_air_date. ifEmpty turns the
    // "" of a missing key into null so the chain falls back, ending at obra.fecha.
    val fecha = (json?.optString(if (obra.tipo == "pelicula") "release_date" else "last_air_date")?.ifEmpty { null }
        ?: json?.optString("first_air_date")?.ifEmpty { null }
        ?: obra.fecha)
    val partes = buildList {
        // Dates shorter than four characters, including empty ones, show no year.
        if (fecha.length >= 4) add(fecha.take(4))
        add(if (obra.tipo == "pelicula") "Película" else "Serie")
        if (obra.tipo == "serie") {
            // Missing or zero seasons add nothing.
            json?.optInt("number_of_seasons", 0)?.takeIf { it > 0 }?.let {
                add(if (it == 1) "1 temporada" else "$it temporadas")
            }
        } else {
            json?.optInt("runtime", 0)?.takeIf { it > 0 }?.let {
                val h = it / 60
                val m = it % 60
                // Runtime is in minutes: 135 gives "2 h 15 min", 65 gives "1 h 05 min", and 45
                // stays "45 min".
                add(if (it >= 60) "${h} h ${"%02d".format(m)} min" else "$it min")
            }
        }
    }
    // Tamaño de letra fijo, sin escalar con la preferencia de tamaño de fuente del sistema.
    val density = LocalDensity.current
    // A status missing from ESTADOS yields null, so no dot or status text is drawn.
    val estado = if (obra.tipo == "serie") json?.optString("status")?.let { ESTADOS[it] } else null
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(partes.joinToString("   ·   ") { Traducir.t(it) }, color = Color(0xDDFFFFFF),
            fontSize = (15f / density.fontScale).sp, maxLines = 1)
        if (estado != null) {
            val color = if (estado == "En emisión" || estado == "En producción") Piel.VERDE else Piel.ROSA
            Text("   ·   ", color = Color(0xDDFFFFFF), fontSize = (15f / density.fontScale).sp)
            Icon(Icons.Filled.Circle, null, Modifier.size(9.dp), color)
            Text("  " + Traducir.t(estado), color = color, fontSize = (15f / density.fontScale).sp,
                fontWeight = FontWeight.SemiBold)
        }
    }
}



/** Fila de colecciones del catálogo (sin ocultas ni favoritas sin elementos a
 *  mano), con el título arriba y una [Teja] por colección dentro de un
 *  [NavFila] horizontal: `onCartel` recibe el nombre y la foto de la teja, y
 *  la acción navega a la vista de la colección. */
@Composable private fun FilaColecciones(app: App, titulo: String,
        onCartel: ((String, String) -> Unit)? = null) {
    val m = LocalMedidas.current
    val colecciones = Catalogos.leer().colecciones
        .filter { !it.oculta && (!it.fav || it.manual.isNotEmpty()) }
    // Sin colecciones que mostrar, la fila no se dibuja.
    if (colecciones.isEmpty()) return
    val hueco = LocalHuecoCabecera.current
    Column(
        // Con cabecera, la fila le informa su altura al medirse. El padding es
        // solo vertical: el margen izquierdo lo dan el título y el NavFila.
        modifier = (if (hueco != null) Modifier.onSizeChanged {
                // Reported on every size change, so the header follows the row's current measured
                // height.
                hueco.filaMide(it.height.toFloat(), false) }
            else Modifier).alAsomar().then(filaArriba()).soloALaVista()
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(
            modifier = Modifier.padding(start = m.margen.dp),
            contentAlignment = Alignment.TopStart) {
            Texto(titulo, 20f, Piel.TEXTO, FontWeight.Bold)
        }
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = correDeLado(
                Modifier.fillMaxWidth(), "fila $titulo"),
        ) {
            // The row's id is the title, so two rows with the same title share an id.
            NavFila(modifier = Modifier.padding(horizontal = (m.margen * 2).dp),
                    nombre = titulo,
                    espacio = m.sepCartel.dp) {
                for (col in colecciones) {
                    // Collections in a saga open the saga view under the key "saga:<saga>", while
                    // colours and photos are still looked up by the collection's own id.
                    val ckey = if (col.saga != null) "saga:${col.saga}" else col.id
                    val coleccion = COLECCIONES.firstOrNull { it.clave == col.id }
                    // A collection with no entry in COLECCIONES falls back to this fixed colour,
                    // and its accent to 0.
                    val color = coleccion?.a ?: 0xFF3B0764L
                    val acento = coleccion?.b ?: 0L
                    Teja(col.id, col.nombre, color, acento,
                        { onCartel?.invoke(col.nombre, fotosDeTeja[col.id].orEmpty()) },
                        { app.ir(Vista.ColeccionV(ckey)) })
                }
            }
        }
    }
}


/** Avisa a la cabecera del alto que mide la fila. */
internal fun medirFila(cabecera: HuecoCabecera, size: IntSize) {
    cabecera.filaMide(size.height.toFloat())
}

/**
 * Los carteles de la fila, la caja "ver más" mientras quede por traer y la
 * tarjeta "ver todo" al final.
 */
@Composable
internal fun RowScope.CartelesDeFila(
    obras: List<Obra>,
    conVerMas: Boolean,
    cuantas: Int,
    fila: FilaDeInicio,
    cargadas: Int,
    scope: CoroutineScope,
    nueva: () -> Fuente,
    vistos: State<Set<String>>,
    verTodo: (() -> Unit)?,
    titulo: String,
    id: String,
    alElegir: ((Obra) -> Unit)?,
    destacado: Boolean,
    app: App,
) {
    val tope = filaTope()
    for (obra in obras) {
        // Keying by clave keeps each poster's state with its work as lots are added.
        key(obra.clave) {
            Cartel(
                obra,
                onClic = { alElegir?.invoke(obra) },
                onLargo = { app.ir(Vista.Ficha(obra.tipo, obra.tmdb)) },
                onFoco = {},
            )
        }
    }
    if (conVerMas && cuantas > 0 && (fila.buscando || !fila.acabada && cargadas < tope)) {
        CajaVerMas(fila.buscando) {
            if (!fila.buscando) {
                // One more lot of filaMas(), up to the cap: tope 40, cargadas 25 → 15.
                scope.launch { traerMasFila(tope, cargadas, fila, nueva, vistos) }
            }
        }
    }
    if (cuantas > 0 && verTodo != null) {
        TarjetaVerTodo("$titulo: ver todo") {
            DesdeLaFila.poner(id, fila.obras.size)
            verTodo()
        }
    }
}

/** Fuente nueva con relleno, filtrada por lo visto ahora. */
internal fun nuevaConRelleno(nueva: () -> Fuente, vistos: State<Set<String>>): Fuente =
    Rellenar.si(nueva(), Rellenar.filtroDeAhora(vistos.value))

/**
 * Trae el siguiente lote de UNA fila. Una búsqueda por vez (nunca se piden
 * páginas en paralelo), y no rehace la fuente si ya la tiene. Un fallo NO
 * marca el final: el botón sigue y se reintenta. Todo corre seguido
 * (NonCancellable).
 */
internal suspend fun traer(
    fila: FilaDeInicio,
    nueva: () -> Fuente,
    vistos: State<Set<String>>,
    n: Int,
) {
    // The check and the set happen with no suspension between them, so a call made while a fetch
    // is running returns here.
    if (fila.buscando) return
    fila.buscando = true
    try {
        // Keeps the source, the appended lot and the end flag updated together even if the scope
        // is cancelled mid-fetch.
        withContext(NonCancellable) {
            // The source is built once and kept, so later lots continue it instead of starting
            // over.
            val fuente = fila.fuente
                ?: withContext(Dispatchers.Default) { rellenoTraer(nueva, vistos) }
                    .also { fila.fuente = it }
            val nuevas = withContext(Dispatchers.Default) {
                nuevasTraer(fuente, n)
            }
            fila.obras.addAll(nuevas)
            // Only the source's hayMas ends the row.
            fila.acabada = !fuente.hayMas
            apuntarFallo(fila, fuente)
        }
    } finally {
        fila.buscando = false
    }
}


// ─────────────────────────── Mi lista ───────────────────────────────────

/**
 * Mi lista, con el "ver más" y la tarjeta "ver todo".
 * Si no hay nada guardado no aparece.
 */
@Composable
private fun FilaMiLista(app: App, titulo: String, alClickear: ((Obra) -> Unit)?) {
    val m = LocalMedidas.current
    // Remembered across recompositions, so the row keeps its grown length. It starts at
    // miListaPrimeros() and only grows, by filaMas() per tap.
    val vistos = remember { mutableIntStateOf(miListaPrimeros()) }
    val todos = Biblioteca.guardados
    // Only the first vistos saved entries are turned into cards. For example, with 30 saved and
    // vistos at 10, ten cards are built.
    val items = todos.take(vistos.value).map { Catalogos.obraDe(it) }
    // Returning here means an empty list shows no row and never reports a height to the header.
    if (items.isEmpty()) return
    val faro = LocalHuecoCabecera.current
    var base: Modifier = Modifier
    // Avisa a la cabecera del alto de la fila.
    if (faro != null) base = base.onSizeChanged { faro.filaMide(it.height.toFloat()) }
    Column(modifier = base.alAsomar().then(filaArriba())
        .soloALaVista()
        .padding(top = 10.dp, bottom = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.padding(start = m.margen.dp)) { Texto(titulo, 20f, Piel.TEXTO, FontWeight.Bold) }
        Box(Modifier.fillMaxWidth().correDeLado("fila $titulo")) {
            NavFila(Modifier.padding(horizontal = (m.margen * 2).dp), titulo, espacio = m.sepCartel.dp, alineacion = Alignment.Top) {
                // Keying by clave keeps each card's state with its work when the list shifts.
                items.forEach { obra -> key(obra.clave) { Cartel(obra, onClic = { alClickear?.invoke(obra) }, onLargo = { app.ir(Vista.Ficha(obra.tipo, obra.tmdb)) }, onFoco = {}) } }
                // "Ver más": crece la fila.
                if (todos.size > vistos.value && vistos.value < filaTope()) {
                    // Capped at filaTope(). For example, if vistos is 20, filaMas() is 10 and
                    // filaTope() is 25, vistos becomes 25 and the button disappears.
                    CajaVerMas(false) { vistos.value = (vistos.value + filaMas()).coerceAtMost(filaTope()) }
                }
                // "Ver todo": abre la Biblioteca.
                TarjetaVerTodo("$titulo: ver todo") { DesdeLaFila.poner("mi_lista", items.size); app.ir(Vista.Biblioteca) }
            }
        }
    }
}


/** Una fila por cada catálogo de la lista, en su orden. Los especiales (mi lista, seguir viendo,
 *  colecciones, locales) usan sus propias filas. `mezclarTipos`: a los catálogos de un solo tipo
 *  se les añade "Películas" o "Series" al título. Cada fila normal recibe el modo de su catálogo
 *  (`Nuevos.modoDe`) por `Nuevos.LocalModo`. */
@Composable
fun FilasDeCatalogos(
    app: App,
    catalogos: kotlin.collections.List<Pair<Catalogo, String>>,
    mezclarTipos: Boolean,
    onColeccion: ((String, String) -> Unit)? = null,
    onCartel: ((Obra) -> Unit)? = null,
) {
    // "seguir viendo": si no es null, solo el especial con esa marca sale, como una fila conjunta;
    // si es null, cada especial de seguir saca su propia fila.
    val marcasSeguir = catalogos.map { it.first }
    // This is computed once over every catalog so that all rows agree on which special shows the
    // joint row.
    val seguir = Catalogos.seguirJuntoEn(marcasSeguir)
    for ((cat, etiqueta) in catalogos) {
        // Keying by the catalog id keeps each row's remembered state with its catalog when the
        // list is reordered.
        key(cat.id) {
            val marca = cat.especial
            val nombre = etiqueta
            if (marca != null) {
                // Especiales: cada uno tiene su propia fila.
                when (marca) {
                    "mi_lista" -> FilaMiLista(app, nombre, onCartel)
                    "colecciones" -> FilaColecciones(app, nombre, onColeccion)
                    "local_pelicula", "local_serie" -> {
                        // Archivos locales: la versión de la fila cuenta los que están listos, más uno.
                        val locales = Local.lista.count { it.estado == "listo" } + 1
                        val idCat = "cat:${cat.id}"; val fuente = remember(cat) { { fuenteDeCatalogo(cat) } }
                        FilaDeCarteles(app, idCat, nombre, fuente, false, remember(app, cat) { { verTodoDeCatalogo(app, cat) } }, onCartel, false, false, locales)
                    }
                    "seguir_pelicula", "seguir_serie" -> {
                        // When a joint row is chosen, only the special with that mark draws it and
                        // the other "seguir" special draws nothing.
                        if (seguir == null) FilaSeguir(app, nombre, if (marca == "seguir_pelicula") "pelicula" else "serie")
                        else if (marca == seguir) FilaSeguir(app, "Seguir viendo", null)
                    }
                }
            } else {
                // Catálogo normal: una fila de carteles con el modo de su catálogo.
                val mixto = cat.tipo == "ambas"
                val etiquetaTipo = if (cat.tipo == "pelicula") "Películas" else "Series"
                // Example: "Acción" of type "serie" becomes "Acción · Series", while "Mis series"
                // stays as is because the match ignores case. Any type other than "pelicula" gets
                // "Series".
                val titulo = if (mezclarTipos && !mixto && !nombre.lowercase().contains(etiquetaTipo.lowercase())) "$nombre · $etiquetaTipo" else nombre
                CompositionLocalProvider(Nuevos.LocalModo provides Nuevos.modoDe(cat)) { filaDeCatalogo(cat, mixto, mezclarTipos, app, titulo, onCartel) }
            }
        }
    }
}

/** La [Fuente] de la que la fila carga los carteles del catálogo. */
private fun fuenteDeCatalogo(catalogo: Catalogo): Fuente = Catalogos.fuente(catalogo)

/** Abre "ver todo" del catálogo; con secciones, en la sección del catálogo, si no en "inicio". */
private fun verTodoDeCatalogo(app: App, catalogo: Catalogo) {
    // The settings are read at click time, not when the row is composed.
    app.ir(Vista.VerTodo(catalogo.id, if (Catalogos.leer().conSecciones) catalogo.donde else "inicio"))
}

/** Abre el catálogo como colección. */
private fun coleccionDeCatalogo(app: App, catalogo: Catalogo) {
    app.ir(Vista.ColeccionV("cat:${catalogo.id}"))
}

/** Un catálogo como fila de carteles. Los catálogos mixtos (películas y series) abren su colección
 *  al pedir más; los demás abren "ver todo". Con `mezclarTipos` se ocultan los vistos si así está
 *  configurado. */
@Composable
private fun filaDeCatalogo(
    cat: Catalogo, mixto: Boolean, mezclarTipos: Boolean, app: App, nombre: String, onCartel: ((Obra) -> Unit)?,
) {
    val idCat = "cat:${cat.id}"
    // Mixed catalogs pass false here.
    val incluirVistos = !mixto
    // Gaps only apply when types are mixed and the setting is on.
    val huecosAtras = mezclarTipos && Catalogos.leer().ocultarVistos
    val marcas = versionDeCatalogo(cat)
    val onMasFila: () -> Unit = if (mixto)
        remember(app, cat) { { coleccionDeCatalogo(app, cat) } }
    else
        remember(app, cat) { { verTodoDeCatalogo(app, cat) } }
    // The lambda is remembered by catalog so the row receives the same instance across
    // recompositions until the catalog changes.
    val fuente = remember(cat) { { fuenteDeCatalogo(cat) } }
    FilaDeCarteles(app, idCat, nombre, fuente, incluirVistos, onMasFila, onCartel, huecosAtras, mixto, marcas)
}


/**
 * Focus node names are matched exactly against this set by debePortada, so renaming a cover button
 * here or at its node changes when the cover counts as in use.
 */
private val EN_PORTADA = setOf(
    "Reproducir", "Seguir", "Más información", "Tráiler", "Guardar",
    "Anterior", "Siguiente", "Tráiler de fondo"
)

/** Verdadero en Inicio, sin nada encima ni reproduciendo, cuando el foco falta o está en un botón de la portada. */
private fun App.debePortada(): Boolean =
    vista == Vista.Inicio && !nav.motor.encima && !viendo && trailer == null &&
        (nav.foco == null || nav.foco?.nombre in EN_PORTADA)

/** Anota el momento en que se miró la portada por última vez. */
internal fun marcarMirando() {
    // Wall-clock milliseconds, not a monotonic time.
    Portadas.mirando = System.currentTimeMillis()
}

/** Guarda dónde quedó la cabecera y avisa de cuánto se ha desplazado la pantalla. */
internal fun HuecoCabecera.colocar(scroll: ScrollState?, coordenadas: LayoutCoordinates) {
    cabecera = coordenadas
    // Without a scroll state the offset reported is 0.
    enVista(scroll?.value ?: 0)
}

/** Cuerpo de la portada: título o logo, datos, sinopsis, etiquetas, botones y la columna lateral. */
@Composable
internal fun RowScope.ContenidoPortada(
    cabecera: HuecoCabecera?,
    medidas: Medidas,
    escala: Float,
    compacta: Boolean,
    fondo: TrailerFondo,
    obra: Obra,
    logoEstado: MutableState<Logo?>,
    detalles: MutableState<JSONObject?>,
    etiqueta: String,
    app: App,
    alPulsar: () -> Unit,
    estadoFoco: MutableState<String?>,
    destacada: Boolean
) {
    // The content column sits bottom-left and the side column bottom-right in the same box.
    Box(Modifier.fillMaxSize()) {
        // la altura de la columna se anota en la cabecera si la hay
        val medirColumna = if (cabecera == null) Modifier else Modifier.onSizeChanged { tam ->
            val alto = tam.height.toFloat()
            // Half-pixel tolerance: a change from 300.0 to 300.3 is ignored, from 300.0 to 301.0
            // is stored, so sub-pixel jitter never rewrites the header.
            if (abs(alto - cabecera.columna) > 0.5f) {
                cabecera.columna = alto
            }
        }
        // Width is 520 or 700 times escala: with escala 1.5 a medium layout gets 780.dp.
        Column(
            modifier = medirColumna
                .align(Alignment.BottomStart)
                .padding(start = (medidas.margen * 2).dp, top = (escala * 16).dp, bottom = (escala * 20).dp)
                .width(((if (medidas.media) 520f else 700f) * escala).dp),
            verticalArrangement = Arrangement.spacedBy(if (compacta) 5.dp else 10.dp)
        ) {
            // One modifier shared by every row, so they all use the same key and parameters.
            val llegada = Modifier.llegada(obra.clave, 8.dp, 480)
            // y la del título, igual
            val medirTitulo = if (cabecera == null) Modifier else Modifier.onSizeChanged { tam ->
                val alto = tam.height.toFloat()
                if (abs(alto - cabecera.titulo) > 0.5f) {
                    cabecera.titulo = alto
                }
            }
            val logo = logoEstado.value
            if (logo != null) {
                // The title takes at most the height left after the other rows; fill = false keeps
                // it from being stretched to that share when shorter.
                BoxWithConstraints(Modifier.weight(1f, fill = false).then(llegada).then(medirTitulo)) {
                    portadaTitulo(compacta, logo, escala, obra, medidas, detalles)
                }
            } else {
                TextoQueCabe(
                    tituloDe(obra, detalles.value),
                    medidas.tituloGrande / escala,
                    Piel.TEXTO,
                    FontWeight.ExtraBold,
                    2,
                    modifier = Modifier.weight(1f, fill = false).then(llegada).then(medirTitulo)
                )
            }
            Box(llegada) {
                DatosDePortada(obra, detalles.value)
            }
            // la sinopsis de los detalles, si viene vacía, la del catálogo
            val sinopsis = detalles.value?.optString("overview")?.takeIf { it.isNotEmpty() } ?: obra.sinopsis
            Texto(
                sinopsis,
                15f,
                Color(0xE6FFFFFF),
                modifier = llegada,
                lineas = if (compacta) 2 else 3,
                maxLineas = if (compacta) 2 else 3
            )
            Row(
                llegada.wrapContentWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // "Estreno" gets the new-release icon; any other label gets the sparkle icon.
                Etiqueta(
                    etiqueta, Piel.BLANCO, Piel.ACENTO_CLARO,
                    if (etiqueta == "Estreno") Icons.Filled.NewReleases else Icons.Filled.AutoAwesome
                )
                // No dedicated entries means no 4K tag.
                if (Dedicados.de(obra.clave).any { it.hay4k }) {
                    Etiqueta("4K", Piel.FONDO, Piel.AMARILLO)
                }
                // Falls back to obra.nota when there are no details or vote_average is missing or
                // not a number.
                FilaDeNotas(
                    obra.tipo,
                    obra.tmdb,
                    detalles.value?.optDouble("vote_average", obra.nota) ?: obra.nota
                )
            }
            NavFila(nombre = "portada", espacio = 12.dp) {
                portadaAcciones(obra, app, alPulsar, medidas, estadoFoco, fondo, destacada)
            }
        }
        val total = Portadas.lista.size
        // Inactive unless the trailer background is active and Portadas.lista holds at least two
        // entries.
        NavColumna(
            Modifier
                .align(Alignment.BottomEnd)
                .padding(end = (medidas.margen + 16f).dp, bottom = (escala * 20).dp),
            "lado de la portada",
            espacio = 12.dp,
            alineacion = Alignment.End
        ) {
            portadaPie(app, fondo, obra, alPulsar, estadoFoco, total)
        }
    }
}


// Portada: título o logo de la obra, con un hueco inferior acotado según el alto libre.
@Composable
private fun BoxWithConstraintsScope.portadaTitulo(compacta: Boolean, logo: Logo, escala: Float, obra: Obra, medidas: Medidas, portadaJson: MutableState<JSONObject?>) {
    val base = if (compacta) 80f else 100f
    // Aspect is floored at 0.5 so 520/w never divides by zero and stays at most 1040.
    val w = logo.aspecto.toFloat().coerceAtLeast(0.5f)
    // Width is the base capped by 520/aspect, then scaled; for example, aspect 8 gives min(100,
    // 65) = 65 before scaling.
    val ancho = minOf(base, 520f / w) * escala
    // Gap is the free height below the title, clamped to 0..16 (compact) or 0..8; a title taller
    // than the box gives 0.
    val hueco = (maxHeight.value - ancho).coerceIn(0f, if (compacta) 16f else 8f)
    Box(contentAlignment = Alignment.TopStart, modifier = Modifier.padding(bottom = hueco.dp)) {
        TituloOLogo(tituloDe(obra, portadaJson.value), logo, medidas.tituloGrande / escala, 520.dp, base.dp)
    }
}

// Botones de acción de la portada: reproducir, más información, tráiler y guardar.
@Composable
private fun RowScope.portadaAcciones(obra: Obra, app: App, alEnfocar: () -> Unit, medidas: Medidas, portadaTrailer: MutableState<String?>, trailerFondo: TrailerFondo, guardada: Boolean) {
    val pv = queVerDe(obra.tipo, obra.tmdb, obra.titulo, null)
    // Keyed on the target, so the play actions are rebuilt when it changes; the long press passes
    // true.
    val alVer = remember(app, pv.first) { { ver(app, pv.first) } }
    val alVerLargo = remember(app, pv.first) { { ver(app, pv.first, true) } }
    Boton(pv.second ?: "Reproducir", alVer, Icons.Filled.PlayArrow, Estilo.BLANCO, etiqueta = "Reproducir", habilitado = hayEnlaces(obra.tipo, obra.tmdb), alMantener = alVerLargo, alEnfocar = alEnfocar)
    val alInfo = remember(app, obra) { { app.ir(Vista.Ficha(obra.tipo, obra.tmdb)) } }
    Boton("Más información", alInfo, Icons.Filled.Info, Estilo.CONTORNO, alEnfocar = alEnfocar)
    // Tráiler: redondo fuera de pantallas anchas y TV; desactivado si no hay tráiler.
    val estiloTrailer = if (!medidas.ancha && !medidas.tv) Estilo.REDONDO else Estilo.CONTORNO
    val trOn = portadaTrailer.value != null
    // Keys on the state holder, not its value, so a click reads the current trailer key; a null
    // key does nothing.
    val alTrailer = remember(portadaTrailer, trailerFondo, app, obra) {
        {
            portadaTrailer.value?.let { key ->
                if (trailerFondo.activo) enGrande(app, trailerFondo, key, obra.titulo)
                else abrirTrailer(app, key, obra.titulo)
            }
            // Explicit Unit keeps the lambda typed as () -> Unit whatever the branches return.
            Unit
        }
    }
    Boton("Tráiler", alTrailer, Icons.Filled.Movie, estiloTrailer, habilitado = trOn, alEnfocar = alEnfocar)
    val alGuardar = remember(obra, app) {
        {
            // The result tells whether the item ended up saved (true) or removed (false); the
            // timestamp is in seconds.
            val guardado = Biblioteca.cambiar(
                Guardado(obra.clave, obra.tipo, obra.tmdb, obra.titulo, obra.cartel, System.currentTimeMillis() / 1000)
            )
            app.avisar((if (guardado) "Guardado en tu biblioteca: " else "Quitado de tu biblioteca: ") + obra.titulo)
        }
    }
    Boton("Guardar", alGuardar, if (guardada) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder, Estilo.MARCA, alEnfocar = alEnfocar)
}

// Pie de la portada: botón del tráiler de fondo y, debajo, el carrusel o solo los puntos.
@Composable
private fun ColumnScope.portadaPie(app: App, trailerFondo: TrailerFondo, obra: Obra, alEnfocar: () -> Unit, portadaTrailer: MutableState<String?>, n: Int) {
    BotonTrailerFondo(app, trailerFondo, portadaTrailer.value, obra.titulo, alEnfocar)
    val espacio = 14.dp
    Row(horizontalArrangement = Arrangement.spacedBy(espacio), verticalAlignment = Alignment.CenterVertically) {
        // Arrows only with two or more items, which also keeps the modulo in portadaFlechas off
        // zero.
        if (n > 1) {
            NavFila(clave = "carrusel", espacio = espacio) {
                portadaFlechas(n, alEnfocar)
            }
        } else {
            Puntos(n, Portadas.i)
        }
    }
}

// Botones del carrusel (anterior/indicador/siguiente); cada cambio anota su momento.
@Composable
private fun RowScope.portadaFlechas(n: Int, alEnfocar: () -> Unit) {
    // Adding n before % keeps the index non-negative, as Kotlin's % keeps the dividend's sign: i =
    // 0, n = 5 gives 4.
    val alAnterior = remember(n) { { Portadas.i = (Portadas.i - 1 + n) % n; Portadas.cambio = System.currentTimeMillis() } }
    Boton("Anterior", alAnterior, Icons.Filled.ChevronLeft, Estilo.REDONDO, alEnfocar = alEnfocar)
    Puntos(n, Portadas.i)
    val alSiguiente = remember(n) { { Portadas.i = (Portadas.i + 1) % n; Portadas.cambio = System.currentTimeMillis() } }
    Boton("Siguiente", alSiguiente, Icons.Filled.ChevronRight, Estilo.REDONDO, alEnfocar = alEnfocar)
}


@Composable
internal fun ColumnScope.portadaMovilContenido(
    escala: Float,
    medidas: Medidas,
    tamPortada: MutableState<IntSize>,
    mostrarTrailer: Boolean,
    desplazamiento: () -> Float,
    fondo: TrailerFondo,
    trailerKey: String?,
    app: App,
    obra: Obra,
    json: JSONObject?,
    rotoFondo: State<Float>,
    cantImagenes: Int,
    logoPortada: Logo?,
    etiqueta: String,
    onVerHero: () -> Unit,
    onCarrusel: (Int) -> Unit,
) {
                    // La portada: el arte de fondo con el trailer encima, de
                    // 210 de alto por la escala; su tamano se guarda al medirse.
                    val vh = (210f * escala).dp
                    // Height is 210 dp times escala, so escala 1.5 gives 315 dp. Each layout pass
                    // writes the measured pixel size into tamPortada.
                    Box(
                        Modifier.fillMaxWidth().height(vh)
                            .onGloballyPositioned { tamPortada.value = it.size },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // El arte: se funde hacia abajo mientras no va el trailer.
                        Box(
                            Modifier.matchParentSize()
                                .graphicsLayer { translationY = desplazamiento() / 2f }
                                .fundidoAbajo(90.dp, !fondo.va)
                                .background(
                                    if (fondo.va) Piel.FONDO else Piel.SUPERFICIE,
                                    RectangleShape,
                                ),
                        ) {
                            // Fondo: el de TMDB, el de la obra o, si falta, el de TVDB.
                            val imgFallback = imagenesTvdb(obra.clave, obra.titulo, obra.fondo == null)
                            // Order of preference: TMDB backdrop_path (an empty string counts as
                            // missing), then obra.fondo, then the TVDB image. The third argument
                            // to imagenesTvdb is true only when obra.fondo is null.
                            val arte = Tmdb.imagen(
                                json?.optString("backdrop_path")?.ifEmpty { null } ?: obra.fondo
                                    ?: imgFallback?.fondoPara(Rendimiento.ligero),
                                "w780", false,
                            )
                            ImagenQueLlega(
                                arte,
                                Modifier.fillMaxSize().profundidad(),
                                true,
                            ) { rotoFondo.value }
                        }
                        // El trailer: video a todo el recorte de la portada.
                        VideoTrailerFondo(
                            fondo,
                            trailerKey,
                            Modifier.matchParentSize(),
                            activo = true,
                        ) {
                            trailerKey?.let { finDeTrailer(it, fondo, app, obra) }
                        }
                    }
                    // Bloque de datos: titulo o logo, datos, sinopsis, etiquetas y filas navegables.
                    Column(Modifier.fillMaxWidth().padding(start = medidas.margen.dp, end = medidas.margen.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // One shared modifier, so the title, data, synopsis and tags all scroll
                        // and arrive together, keyed on obra.clave.
                        val movil = Modifier.graphicsLayer { translationY = desplazamiento() }.llegada(obra.clave, 6.dp, 480)
                        Box(Modifier.fillMaxWidth().then(movil), contentAlignment = Alignment.BottomCenter) {
                            // Textos transparentes que reservan el alto del
                            // titulo mas largo; el logo o el titulo real se
                            // dibujan encima, pegados abajo.
                            Texto("A\nA\nA\nA", 14f, Color.Transparent, maxLineas = 4)
                            // Both transparent texts are laid out only to give the box its height.
                            // The second uses the real title's size, so the box is tall enough for
                            // any title up to two lines. A logo or a short title then never
                            // changes the height.
                            Texto("A\nA", medidas.tituloGrande / escala, Color.Transparent, FontWeight.ExtraBold, maxLineas = 2)
                            if (logoPortada != null) {
                                // The logo fills that reserved area and fits inside it, anchored
                                // to the bottom.
                                AsyncImage(
                                    Tmdb.imagen(logoPortada.ruta, "w500", true), obra.titulo,
                                    Modifier.matchParentSize(), alignment = Alignment.BottomCenter, contentScale = ContentScale.Fit,
                                    colorFilter = if (logoPortada.oscuro) BlendModeColorFilter(Color.White, BlendMode.SrcIn) else null,
                                )
                            } else {
                                Texto(
                                    tituloDe(obra, json), medidas.tituloGrande / escala,
                                    Piel.TEXTO, FontWeight.ExtraBold, Modifier.fillMaxWidth(), maxLineas = 2,
                                    alineacion = TextAlign.Center,
                                )
                            }
                        }
                        Box(Modifier.then(movil)) { DatosDePortada(obra, json) }
                        // An empty overview falls back to obra.sinopsis. minLineas equal to
                        // maxLineas fixes the synopsis at three lines, so the rows below keep
                        // their place whatever its length.
                        Texto(
                            json?.optString("overview")?.ifEmpty { null } ?: obra.sinopsis, tamano = 14f,
                            color = Color(0xE6FFFFFF), modifier = movil, maxLineas = 3, minLineas = 3,
                        )
                        Row(
                            movil.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Only the exact text "Estreno" gets the new-release icon; any other
                            // label gets AutoAwesome.
                            Etiqueta(etiqueta, Piel.BLANCO, Piel.ACENTO_CLARO, if (etiqueta == "Estreno") Icons.Filled.NewReleases else Icons.Filled.AutoAwesome)
                            val ded = Dedicados.de(obra.clave)
                            // «4K» amarillo si algun titulo dedicado lo tiene.
                            if (ded.any { it.hay4k }) Etiqueta("4K", Piel.FONDO, Piel.AMARILLO)
                            // Uses obra.nota when json is null, when vote_average is absent, or
                            // when it cannot be read as a number.
                            FilaDeNotas(obra.tipo, obra.tmdb, json?.optDouble("vote_average", obra.nota) ?: obra.nota)
                        }
                        val (tabOrden, modoObra) = queVerDe(obra.tipo, obra.tmdb, obra.titulo, null)
                        NavFila(
                            nombre = "portada",
                            entradaInicio = true,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            tabsNavegables(app, obra, tabOrden, modoObra, onVerHero)
                        }
                        NavFila(nombre = "m\u00e1s de la portada", separacion = 12.dp) {
                            activarMas(app, obra, onVerHero, trailerKey.orEmpty(), fondo, mostrarTrailer)
                        }
                        // The carousel controls appear only with two or more images, since zero or
                        // one leaves nothing to switch between.
                        if (cantImagenes > 1) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                            NavFila(nombre = "carrusel", separacion = 10.dp) {
                                panelCarrusel(cantImagenes, onVerHero, onCarrusel)
                            }
                        }
                    }
}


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
  Enfocable(clave, alPulsar = alClic) { _ ->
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
        Modifier.size(aEscala(36f)), tint = Piel.TEXTO)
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
  // The tile draws the collection's photo (fotosDeTeja, by [etiqueta]) under its colours, with
  // [clave] as its title; with the focus the colours go solid.
  Enfocable(clave, alPulsar = alClic, alEnfocar = alFoco) { foco ->
    tejaContenido(med, foco, etiqueta, desde, hasta, icon, clave, this, !Rendimiento.ligero)
  }
}


/** Saca la primera obra, respetando el orden del catálogo. Si hace falta la lista de
 *  empezados y aún no llegó, el resultado queda pendiente. */
private fun primeraDeInicio(
    catalogos: List<Pair<Catalogo, String>>,
    empezados: List<Empezado>?,
): PrimeraDeInicio {
    val seguirEn = Catalogos.seguirJuntoEn(catalogos.map { it.first })
    for ((cat, _) in catalogos) {
        val obra = when (cat.especial) {
            "mi_lista" -> Biblioteca.guardados.asSequence().map { Catalogos.obraDe(it) }
                .firstOrNull { Parental.permitida(it) }
            "seguir_pelicula",
            "seguir_serie" -> {
                // When both continue-watching rows are shown together, only the catalogue named by
                // seguirEn is consulted; the other is skipped so the same list isn't read twice.
                if (seguirEn != null && cat.especial != seguirEn) continue
                // Los empezados aún no llegaron: no se dice nada todavía.
                val cargando = empezados
                    ?: return PrimeraDeInicio(null, true)
                // A null type means no filter, so the combined row takes films and series alike.
                val tipo = if (seguirEn != null) null
                else if (cat.especial == "seguir_pelicula") "pelicula" else "serie"
                cargando.asSequence().filter { tipo == null || it.q.tipo == tipo }
                    .map { it.obra }.firstOrNull { Parental.permitida(it) }
            }
            "colecciones" -> null
            "local_pelicula",
            "local_serie" ->
                if (Addons.localActivo()) Local.obras(cat.tipo).firstNotNullOfOrNull {
                    Catalogos.obraDe(it).takeIf(Parental::permitida)
                } else null
            else -> filaDe("cat:${cat.id}").obras.asSequence()
                .filter { if (Catalogos.leer().ocultarVistos) Progreso.de(it.clave)?.visto != true else true }
                .firstOrNull(Parental::permitida)
        }
        // The first catalogue that yields a permitted work wins, so list order decides.
        if (obra != null) return PrimeraDeInicio(obra)
    }
    // Reached only when no catalogue yields anything, so the result isn't pending.
    return PrimeraDeInicio(null)
}

/** ¿No hay ningún complemento instalado? */
fun recienInstalada(): Boolean = Addons.lista.isEmpty()

/** Las colecciones de la app (no las del usuario), todas de películas. */
val COLECCIONES = listOf(
    Coleccion("sagas", "Sagas"),
    Coleccion("clasicos", "Clásicos"),
)

/**
 * «Seguir viendo»: lo empezado (solo del [tipo], si lo hay) en una fila de carteles. Pulsar sigue
 * viendo; mantener abre el menú del cartel; enfocar uno no abre nada, como en las demás filas.
 */
@Composable
private fun FilaSeguir(app: App, titulo: String, tipo: String?) {
    val lista = empezadosDeAhora()?.filter { tipo == null || it.q.tipo == tipo }?.takeIf { it.isNotEmpty() } ?: return
    val m = LocalMedidas.current
    Column(
        Modifier.alAsomar().then(filaArriba()).padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(Modifier.padding(start = m.margen.dp)) { Texto(titulo, 20f, Piel.TEXTO, FontWeight.Bold) }
        Box(correDeLado(Modifier.fillMaxWidth(), "fila $titulo")) {
            NavFila(Modifier.padding(horizontal = (m.margen * 2).dp), titulo, espacio = m.sepCartel.dp) {
                for (e in lista) key(e.clave) {
                    Cartel(
                        e.obra, e.abajo,
                        onClic = { ver(app, e.q) },
                        onLargo = { menuDelCartel(app, e.obra, e.clave, e.q) },
                        porcentaje = e.avance,
                        onFoco = {},
                    )
                }
            }
        }
    }
}

/** Ver y más información de la portada del móvil. */
@Composable
private fun RowScope.tabsNavegables(app: App, obra: Obra, q: QueVer, etiqueta: String?, alEnfocar: () -> Unit) {
    Boton(etiqueta ?: "Reproducir", { ver(app, q) }, Icons.Filled.PlayArrow, Estilo.BLANCO, etiqueta = "Reproducir",
        alMantener = { ver(app, q, true) }, alEnfocar = alEnfocar, habilitado = hayEnlaces(obra.tipo, obra.tmdb))
    Boton("Más información", { app.ir(Vista.Ficha(obra.tipo, obra.tmdb)) }, Icons.Filled.Info, Estilo.CONTORNO,
        alEnfocar = alEnfocar)
}

/** Lo demás de la portada del móvil: el tráiler, el del fondo y guardar. */
@Composable
private fun RowScope.activarMas(app: App, obra: Obra, alEnfocar: () -> Unit, trailer: String, fondo: TrailerFondo, conTrailer: Boolean) {
    if (conTrailer && trailer.isNotEmpty()) Boton("Tráiler", {
        if (fondo.activo) enGrande(app, fondo, trailer, obra.titulo) else abrirTrailer(app, trailer, obra.titulo)
    }, Icons.Filled.Movie, Estilo.CONTORNO, alEnfocar = alEnfocar)
    BotonTrailerFondo(app, fondo, trailer.ifEmpty { null }, obra.titulo, alEnfocar)
    val guardada = Biblioteca.esta(obra.clave)
    Boton("Guardar", { guardarOQuitar(app, obra) },
        if (guardada) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder, Estilo.MARCA, alEnfocar = alEnfocar)
}

/** Anterior, los puntos y siguiente del carrusel del móvil; [irA] recibe el paso (−1 o 1). */
@Composable
private fun RowScope.panelCarrusel(n: Int, alEnfocar: () -> Unit, irA: (Int) -> Unit) {
    Boton("Anterior", { irA(-1) }, Icons.Filled.ChevronLeft, Estilo.REDONDO, alEnfocar = alEnfocar)
    Puntos(n, Portadas.i)
    Boton("Siguiente", { irA(1) }, Icons.Filled.ChevronRight, Estilo.REDONDO, alEnfocar = alEnfocar)
}


/**
 * Fila horizontal de carteles con su cargador.
 *
 * Con [ocultarVistas] se esconden las películas ya vistas. Con el control
 * parental activo solo cuentan las obras que [Parental.permitida] deja pasar.
 */
@Composable
fun FilaDeCarteles(
    app: App, clave: String, titulo: String, onVerMas: () -> Fuente,
    conTitulo: Boolean = true, alFiltrar: (() -> Unit)? = null, onElegir: ((Obra) -> Unit)? = null,
    ocultarVistas: Boolean = false, soloNuevas: Boolean = false, indice: Int = 0,
) {
    val medidas = LocalMedidas.current

    // Si hay un hueco de cabecera, se le pasa el tamaño de esta fila.
    val huecoCabecera = LocalHuecoCabecera.current

    // La fila se vuelve a tomar cuando cambia el catálogo o su huella.
    val huella = Catalogos.huellaDe(clave)
    val obj = remember(clave, Catalogos.cambiados, huella) { filaDe(clave) }
    // Datos de progreso reactivos: la fila se actualiza al volver de ver algo.
    val version = Progreso.version
    // Recomputed only when Progreso.version or ocultarVistas changes; an empty set means nothing
    // is hidden.
    val vistos: Set<String> =
        remember(version, ocultarVistas) { if (ocultarVistas) Progreso.peliculasVistas() else emptySet() }
    val obras = if (vistos.isEmpty()) obj.obras else obj.obras.filter { it.clave !in vistos }

    val parentalActivo = Parental.reglas() != null
    val controlActivo = parentalActivo || vistos.isNotEmpty()
    // Obras que se pueden mostrar: con el parental activo, solo las permitidas.
    val mostrables = if (parentalActivo) obras.filter { Parental.permitida(it) } else obras
    // Example: 10 loaded, 3 watched and hidden, 2 of the rest blocked: obras has 7, mostrables 5,
    // mioCantidad 5.
    val mioCantidad = if (controlActivo) mostrables.size else obras.size
    val scope = rememberCoroutineScope()
    // Wrapped so traer, which can run past this composition pass, reads the latest vistos rather
    // than the set captured when the effect started.
    val vistosAhora = rememberUpdatedState(vistos)
    // Reruns when clave, indice or huella change. Polling obj.buscando every 60 ms stops this
    // effect from starting a load while another load of the same row is in progress.
    LaunchedEffect(clave, indice, huella) {
        // Espera a que termine otra carga en curso de la misma fila.
        while (obj.buscando) delay(60)
        // obj.version keeps the index the row was last loaded for. A different indice clears the
        // source and end flag. It then refetches as many works as the row held, which is the
        // filtered count when a control is active. With zero it only empties the list.
        if (obj.version != indice) {
            val mi = if (controlActivo) mioCantidad else obj.obras.size
            // Índice nuevo: vuelve a empezar
            obj.version = indice; obj.fuente = null; obj.acabada = false
            if (mi == 0 || obj.buscando) { obj.obras.clear() }
            else { obj.buscando = true; try { withContext(NonCancellable) { cargarFila(obj, onVerMas, vistosAhora, mi) } } finally { obj.buscando = false } }
        }
        // AUTO-REINTENTO: una fila que terminó vacía tras un fallo se vuelve a
        // probar sola pasados dos minutos (tope: tres reintentos).
        if (obj.obras.isEmpty() && obj.acabada && obj.falloEn > 0L && obj.reintentos < 3 &&
            SystemClock.elapsedRealtime() - obj.falloEn >= 120_000L
        ) { obj.reintentos++; obj.falloEn = 0L; obj.fuente = null; obj.acabada = false }
        // Only an empty, unfinished row fetches here, asking for filaPrimeros() works; this also
        // covers a row just reset by the retry above.
        if (obj.obras.isEmpty() && !obj.acabada) traer(obj, onVerMas, vistosAhora, filaPrimeros())
    }

    // Fila vacía y ya terminada: no se muestra.
    if (obras.isEmpty() && obj.acabada) return
    // Con el filtro activo no queda ninguna obra que mostrar y no hay carga en curso.
    if (controlActivo && mioCantidad == 0 && obj.obras.isNotEmpty() && !obj.buscando) return

    // The size goes to the header slot only when one is provided.
    val modLista = (if (huecoCabecera == null) Modifier else Modifier.onSizeChanged { medirFila(huecoCabecera, it) })
            .alAsomar()
            .then(filaArriba())
            .soloALaVista()

    val mioOnOclick = onElegir
    val mioVistos = vistosAhora
    val mioApp = app

    Column(
        modifier = modLista.then(Modifier.padding(vertical = 10.dp)),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.padding(start = medidas.margen.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Texto(titulo, 20f, Piel.TEXTO, FontWeight.Bold)
            // Todavía no hay obras que mostrar: indicador de carga junto al título.
            if (mioCantidad == 0) {
                androidx.compose.material3.CircularProgressIndicator(
                    modifier = Modifier.size(20.dp), color = Piel.ROSA, strokeWidth = 2.dp,
                    trackColor = Color.Transparent, strokeCap = StrokeCap.Butt,
                )
            }
        }
        Box(
            modifier = correDeLado(Modifier.fillMaxWidth(1f), "fila $titulo"),
            contentAlignment = Alignment.TopStart,
        ) {
        NavFila(
            Modifier.padding(horizontal = (medidas.margen * 2).dp),
            titulo, false, null, false, medidas.sepCartel.dp, Alignment.Top, false,
        ) {
            CartelesDeFila(
                obras, conTitulo, mioCantidad, obj, mioCantidad, scope, onVerMas,
                mioVistos, alFiltrar, titulo, clave, mioOnOclick, soloNuevas, mioApp,
            )
        }
        }
    }
}


/** Fondo ya cargado de cada colección, por id. */
internal val fotosDeTeja = SnapshotStateMap<String, String>()

@Composable
fun PantallaInicio(app: App) {
    // Cuenta las afinaciones de Inicio y el tiempo desde la composición hasta aplicarla.
    val arranque = SystemClock.uptimeMillis()
    // A plain array kept by remember: the count survives recompositions, and incrementing it never
    // triggers one.
    val cuenta = remember { intArrayOf(0) }
    // Runs after every applied composition. arranque was taken at the start of this composition,
    // so the figure is composition-to-apply time.
    SideEffect { contarComposiciones(cuenta, arranque) }
    LaunchedEffect(Unit) { iniciarPrecarga(); contarCuadros() }
    // Al cambiar de perfil o de catálogos, vuelve a arrancar la precarga.
    LaunchedEffect(Ajustes.perfil, Catalogos.cambiados) {
        Precarga.empezar()
    }
    // Catálogos de la sección Inicio, cada uno con su título.
    val cona = Catalogos.leer()
    var lista: List<Pair<Catalogo, String>> =
        Catalogos.deLaSeccion(cona, "inicio").map { c -> c to c.nombre }
    // Sin conexión y sin ningún catálogo local con obras: pantalla de sin conexión.
    if (Red.sinConexion &&
        lista.none { (c, _) -> Catalogos.esLocal(c) && Local.obras(c.tipo).isNotEmpty() }) {
        SinConexionVacia()
        return
    }
    // Recién instalada y con red: antepone las películas/series destacadas que aún no estén.
    if (recienInstalada() && !Red.sinConexion) {
        val ausentes = listOf("peliculas" to "Películas destacadas", "series" to "Series destacadas")
            .filter { (id, _) -> lista.none { (c, _) -> c.id == id } }
            .mapNotNull { (id, nom) -> cona.deId(id)?.let { it to nom } }
        lista = ausentes + lista
    }

    // Fondos de las colecciones visibles que aún no lo tienen, tras 2 s.
    LaunchedEffect(Unit) {
        if (Rendimiento.ligero || Tmdb.esLibre) return@LaunchedEffect
        delay(2000)
        cona.colecciones.filter { !it.oculta }.forEach { col ->
            if (col.id in fotosDeTeja) return@forEach
            val foto: String? = when {
                col.id == "sagas" ->
                    Tmdb.pedir("collection/1241")?.optString("backdrop_path")?.takeIf { it.isNotEmpty() }
                col.saga != null ->
                    Tmdb.pedir("collection/${col.saga}")?.optString("backdrop_path")?.takeIf { it.isNotEmpty() }
                col.portada.isNotEmpty() ->
                    Tmdb.traer(col.portada)?.optString("backdrop_path")?.takeIf { it.isNotEmpty() }
                // Sin saga ni portada: el fondo de la obra más votada de su fuente.
                else -> Catalogos.fuenteColeccion(col.id)?.first?.mas(20)
                    ?.filter { it.fondo != null }
                    ?.maxByOrNull { it.votos }
                    ?.fondo
            }
            foto?.let { fotosDeTeja[col.id] = it }
        }
    }

    val cabecera = remember { Cabecera() }
    val carrusel = conCarrusel()
    val origen = Ajustes.texto("carrusel_origen", "recomendadas")
    // ¿Hay algo que pinte empezados en Inicio? Un «Seguir» colocado como catálogo, o el
    // carrusel tomando de «Seguir viendo».
    val hayEmpezados = lista.any { (c, _) ->
        c.especial == "seguir_pelicula" || c.especial == "seguir_serie"
    } || (carrusel && origen in setOf("seguir", "seguir_biblioteca"))
    var deInicio: List<Empezado>? = null
    if (hayEmpezados) {
        deInicio = empezadosDeAhora()
    }
    if (hayEmpezados && deInicio == null) {
        // Aún no se han leído los empezados: no se presenta todavía.
        MedirEntrada.apuntar("Inicio: espera a «Seguir viendo»")
        // Returns before drawing anything, so no half-built Inicio is shown.
        return
    }
    // Con carrusel se espera a la portada de este perfil, salvo que esa espera ya se agotara.
    if (carrusel && !Portadas.esDeEstePerfil() && Portadas.esperaAgotada != Ajustes.perfil) {
        MedirEntrada.apuntar("Inicio: espera a la portada")
        LaunchedEffect(Ajustes.perfil) {
            val perfil = Ajustes.perfil
            // Plazo: si la portada tarda, deja de esperarla en este perfil.
            val vigilante = launch {
                delay(PORTADA_TOPE_MS)
                // The stored profile is the one captured at launch, so an exhausted wait only
                // skips waiting in that profile; switching profile waits again.
                Portadas.esperaAgotada = perfil
            }
            // A CancellationException is rethrown so that leaving Inicio or changing profile
            // cancels normally instead of marking the wait as exhausted. Any other failure marks
            // it at once, so Inicio stops waiting.
            try { Portadas.poner() }
            catch (ce: CancellationException) { throw ce }
            catch (e: Exception) { Portadas.esperaAgotada = perfil }
            // Cancelled after success so a late timer cannot mark the wait as exhausted.
            vigilante.cancel()
        }
        return
    }
    if (!carrusel && hayEmpezados) {
        // Sin carrusel, la primera obra puede salir de los empezados.
    } else {
        // Empezados are passed on only without a carousel. With a carousel there is no first work.
        deInicio = null
    }

    val inicio: PrimeraDeInicio? =
        if (carrusel) null else primeraDeInicio(lista, deInicio)
    val obra = inicio?.obra
    // Cabecera "gorda" (cartel grande) solo sin carrusel y con una obra que mostrar o esperando.
    val gorda = !carrusel && (
        obra != null || cabecera.obra != null ||
        (inicio != null && inicio.esperando)
    )

    val medidas = LocalMedidas.current
    val listaEntrada = desplazado("inicio")

    if (gorda && medidas.movil) {
        // Variante móvil: una columna a pantalla completa con la navegación de Inicio.
        Column(
            modifier = Modifier.fillMaxSize().rebote().correVertical("inicio móvil").hueco(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            com.zaldetec.nativa.nav.NavColumna(
                clave = "inicio",
                espacio = 6.dp,
                contenido = {
                    pantallaInicioColumna(app, lista)
                },
            )
        }
    } else if (gorda) {
        SeguirAlCartel(cabecera)
        // Fija la obra de la cabecera si aún no tiene ninguna.
        LaunchedEffect(obra?.clave) { if (cabecera.obra == null) cabecera.obra = obra }
        // A new HuecoCabecera is built whenever medidas changes.
        val huecoCabecera = remember(medidas) { HuecoCabecera() }
        CompositionLocalProvider(LocalHuecoCabecera provides huecoCabecera) {
            pantallaInicioCabecera(app, cabecera, huecoCabecera, lista)
        }
    } else {
        // Sin cartel en la cabecera.
        val huecoCabecera = remember(medidas) { HuecoCabecera() }
        CompositionLocalProvider(LocalHuecoCabecera provides huecoCabecera) {
            pantallaInicioPagina(huecoCabecera, listaEntrada, app, lista)
        }
    }

    // Runs again whenever the header switches between large and plain, or the first work changes.
    LaunchedEffect(gorda, obra?.clave) {
        MedirEntrada.paso("Inicio: presentado")
        esperarFoco(app, !carrusel, obra)
    }
}


// --- Inicio ---

internal const val INICIO_MAX_HUELLAS: Int = 8

// Logs the first compositions of the home screen with the time elapsed since `inicio`.
private fun contarComposiciones(contador: IntArray, inicio: Long) {
    // The count lives in an IntArray, so it keeps growing across calls and keeps counting past the
    // logging limit.
    contador[0] += 1
    // Only the first INICIO_MAX_HUELLAS (8) compositions are logged. The ninth and later are
    // counted but not written.
    if (contador[0] <= INICIO_MAX_HUELLAS)
        MedirEntrada.apuntar(
            "Inicio: composición ${contador[0]} (${
                android.os.SystemClock.uptimeMillis() - inicio
            } ms)"
        )
}

@Composable
private fun ColumnScope.pantallaInicioColumna(
    app: App,
    lista: List<Pair<Catalogo, String>>,
) {
    BarraDelTitulo(app, "Inicio", conAjustes = true)
    FilasDeCatalogos(
        app,
        lista,
        true,
        onCartel = { o -> app.ir(Vista.Ficha(o.tipo, o.tmdb)) }
    )
    Box(Modifier.height(40.dp))
}

@Composable
private fun pantallaInicioCabecera(
    app: App,
    cabecera: Cabecera,
    altoCab: HuecoCabecera,
    lista: List<Pair<Catalogo, String>>,
) {
    NavColumna(Modifier.fillMaxSize(), "inicio") {
        CabeceraCatalogo(app, cabecera, "Inicio")
        BarraDelTitulo(app, "Inicio", conAjustes = true)
        val filas = rememberFilasArriba()
        AlinearFilas(filas) {
            Box(
                Modifier
                    .weight(1f)
                    .onGloballyPositioned { altoCab.filasEn(it) }
                    .fillMaxWidth(1f)
                    .then(vistaDeFilas(filas))
                    .rebote()
                    .correVertical("inicio filas")
            ) {
                DentroDeFilas(filas) {
                    CartelesQueCaben {
                        NavColumna(Modifier, "filas de inicio", espacio = 6.dp) {
                            // Of the three screens, only this one passes onColeccion, and its
                            // onCartel shows the work in the header: opening a collection or a
                            // work sets cabecera.coleccion or cabecera.obra.
                            FilasDeCatalogos(
                                app,
                                lista,
                                true,
                                onColeccion = { id, t -> cabecera.coleccion = Pair(id, t) },
                                onCartel = { o -> cabecera.obra = o }
                            )
                            // This is the last child, so it comes after every catalog row.
                            FinDeFilas(filas)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun pantallaInicioPagina(
    altoCab: HuecoCabecera,
    control: ScrollState,
    app: App,
    lista: List<Pair<Catalogo, String>>,
) {
    PaginaSinMargenAbajo {
        Column(
            Modifier
                .fillMaxSize()
                .onGloballyPositioned { vistaIn ->
                    altoCab.vista = vistaIn
                    // The coordinates are stored first, then enVista gets the current scroll
                    // offset, so both are refreshed on the same layout pass.
                    altoCab.enVista(control.value)
                }
                .rebote()
                .verticalScroll(control)
                .ventana(control, true)
                .hueco(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            DentroDePagina {
                NavColumna(Modifier, "inicio", espacio = 6.dp) {
                    // Sin obra en la portada, que es la que pinta el reloj, va encima de la barra del título.
                    if (Portadas.lista.getOrNull(Portadas.i) == null) RelojEnCabecera(Modifier.align(Alignment.End))
                    // The cover reads the page scroll through LocalDeslizado.
                    CompositionLocalProvider(LocalDeslizado provides control) {
                        Portada(app)
                    }
                    // This is false until a header height above zero has been measured, so the
                    // first composition always passes false.
                    BarraDelTitulo(app, "Inicio", altoCab.altoCab > 0f, true)
                    CartelesQueCaben {
                        Column(
                            modifier = Modifier.onGloballyPositioned {
                                altoCab.filasEn(it)
                            },
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            FilasDeCatalogos(
                                app,
                                lista,
                                true,
                                onCartel = { o -> app.ir(Vista.Ficha(o.tipo, o.tmdb)) }
                            )
                        }
                    }
                    // This is a fixed 40 dp gap after the rows, the same one the column variant
                    // adds.
                    Box(Modifier.height(40.dp))
                }
            }
        }
    }
}



/** Portada del inicio: la obra destacada del carrusel, con su fondo y su tráiler. */
@Composable
private fun Portada(app: App) {
    val M = LocalMedidas.current
    val F = LocalEscala.current
    // Rehace las portadas cuando cambian la biblioteca, los catálogos, el progreso o los addons.
    LaunchedEffect(Biblioteca.guardados.map { it.clave }, Catalogos.cambiados, Progreso.version, Dedicados.version) {
        Portadas.poner()
    }
    // Carrusel automático: ~9 s en cada obra. Mientras haya tráiler o se esté viendo algo,
    // el reloj de reposo se reinicia.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            Delante.esperar()
            val ahora = System.currentTimeMillis()
            if (!app.viendo && app.trailer == null) {
                if (RelojCarrusel.pasaSola(Portadas.lista.size, app.nav.foco?.nombre, EN_PORTADA,
                        !app.nav.motor.encima && app.vista == Vista.Inicio && !app.viendo,
                        ahora, Portadas.cambio, Portadas.mirando, 9_000L)) {
                    // Advances to the next obra and wraps after the last, so with 4 portadas i
                    // goes from 3 back to 0. Resetting cambio makes the next 9 s count from this
                    // switch.
                    Portadas.i = (Portadas.i + 1) % Portadas.lista.size
                    Portadas.cambio = ahora
                }
            } else Portadas.mirando = ahora
        }
    }
    // With no portada at the current index, PortadaVacia is shown and nothing below is composed.
    val portada = Portadas.lista.getOrNull(Portadas.i) ?: run { PortadaVacia(app); return }
    LaunchedEffect(Unit) { pedirTrailerPortada(app) }
    val (obra, motivo) = portada
    val fichaEstado = remember(obra.clave) { mutableStateOf<JSONObject?>(Tmdb.ficha(obra.clave)) }
    val logoEstado = remember(obra.clave) { mutableStateOf<Logo?>(null) }
    val trailerEstado = remember(obra.clave) { mutableStateOf<String?>(null) }
    var ficha by fichaEstado
    var logo by logoEstado
    var trailer by trailerEstado
    // Keyed on obra.clave, so a carousel change cancels any pending delay or request for the
    // previous obra.
    LaunchedEffect(obra.clave) {
        // A null fetch keeps the ficha already shown.
        ficha = Tmdb.traer(obra.clave) ?: ficha
        logo = Tmdb.logo(obra.clave)
        // breve pausa antes de pedir el tráiler
        delay(400)
        // The language is an empty string when ficha is null or lacks original_language.
        trailer = Tmdb.trailer(obra.clave, ficha?.optString("original_language").orEmpty())
    }
    val volver = remember { { marcarMirando() } }
    // Con cabecera fija, el alto de la portada se ajusta a lo que deja visible.
    val cabecera = LocalHuecoCabecera.current
    val medidasLista = LocalDeslizado.current
    val densidad = LocalDensity.current.density
    // Without cabecera the minimum is 240 scaled; with F = 1.5 that is 360.
    val altoMinimo = if (cabecera == null) 240f * F
        else ReglasAlto.minimoCabecera(F * 240f, cabecera.columna, cabecera.titulo,
            ReglasAlto.linea(M.tituloGrande / F, F), densidad)
    val alto = cabecera?.alto(M.altoPortada, altoMinimo, densidad) ?: M.altoPortada
    // Below 380 scaled, for example alto 300 with F = 1.
    val pocaAltura = alto < 380f * F
    val guardado = Biblioteca.guardados.any { it.clave == obra.clave }
    val fondo = rememberTrailerFondo(obra.clave)
    // Mobile returns here, before LlevarTrailerFondo and the desktop layout.
    if (M.movil) {
        PortadaMovil(app, obra, motivo, ficha, logo, trailer, guardado, volver, fondo)
        return
    }
    LlevarTrailerFondo(fondo, obra.clave, trailer, false, { !app.viendo }, {})
    // El fondo se desvanece mientras suena el tráiler de fondo.
    val fondoAlfa by animateFloatAsState(
        targetValue = if (fondo.va) 0f else 1f,
        animationSpec = tween(600), label = "fondo"
    )
    Box(Modifier.fillMaxWidth(1f)
        .height(alto.dp)
        // informa a la cabecera de dónde cae la portada
        .then(cabecera?.let { Modifier.onGloballyPositioned { c -> it.colocar(medidasLista, c) } } ?: Modifier).soloALaVista()) {
        if (fondo.va) Box(Modifier.matchParentSize().fundidoAbajo(170.dp, !Rendimiento.ligero)
            .background(Piel.FONDO, RectangleShape))
        val deTvdb = imagenesTvdb(obra.clave, obra.titulo, obra.fondo == null)
        val tmdbBack = ficha?.optString("backdrop_path")?.ifEmpty { null }
        // The background comes from the TMDB backdrop first, then obra.fondo, then TVDB. TVDB
        // images are only requested when obra.fondo is null, and ifEmpty turns an empty
        // backdrop_path into null so the fallback applies.
        val fondoUrl = Tmdb.imagen(tmdbBack ?: obra.fondo ?: deTvdb?.fondoPara(Rendimiento.ligero),
            if (Rendimiento.ligero) "w780" else "w1280", false)
        FondoEntero(fondoUrl, Modifier.matchParentSize(), alfa = 179, alCargar = { fondoAlfa })
        // degradado superior sobre el fondo
        if (!Rendimiento.ligero) Box(Modifier.align(Alignment.TopCenter).fillMaxWidth(1.0f).height((120f * F).dp)
            .background(Brush.verticalGradient(listOf(Piel.FONDO, Piel.alfa(Piel.FONDO, 153),
                Piel.alfa(Piel.FONDO, 0)))))
        RelojEnCabecera(Modifier.align(Alignment.TopEnd))
        // The trailer takes the right 58 % of the width and is 40 scaled shorter than the portada.
        VideoTrailerFondo(fondo, trailer, Modifier.align(Alignment.TopEnd).fillMaxWidth(0.58f)
            .height((alto - 40f * F).dp).padding(top = aEscala(28f)))
    }
    NavFila(Modifier.fillMaxSize(), "portada entera", true) {
        ContenidoPortada(cabecera, M, F, pocaAltura, fondo, obra, logoEstado, fichaEstado, motivo, app, volver, trailerEstado, guardado)
    }
}


@Composable
private fun PortadaMovil(
    app: App,
    obra: Obra,
    etiqueta: String,
    datos: JSONObject?,
    logo: Logo?,
    idTrailer: String?,
    conJuego: Boolean,
    alPulsar: () -> Unit,
    fondo: TrailerFondo,
) {
    val m = LocalMedidas.current
    val escala = LocalEscala.current
    // La portada esta activa; cambia al entrar al detalle.
    val ficha = remember { mutableStateOf(true) }
    val alVolver: () -> Unit = remember(app) { { app.cerrarFicha(); ficha.value = false } }
    val alAcabar: () -> Unit = remember { {} }
    LlevarTrailerFondo(fondo, obra.clave, idTrailer, false, alVolver, alAcabar)
    val fondoAlfa by animateFloatAsState(
        targetValue = if (fondo.va) 0f else 1f, animationSpec = tween(600), label = "fondo",
    )
    // Portadas desplazables: deslizar horizontal cambia la portada.
    val npor = Portadas.lista.size
    // Adding npor keeps the argument positive when d is -1 (with 5 portadas it gives 4 or 6). With
    // a single portada nothing happens.
    val irPortada: (Int) -> Unit = remember(npor) { { d -> if (npor > 1) verAbsoluto((npor + d).toLong()) } }
    val tamPortada = remember { mutableStateOf(IntSize.Zero) }
    val sigue = remember { Animatable(0f) }
    val dedo = remember { mutableFloatStateOf(0f) }
    val arrastrando = remember { mutableStateOf(false) }
    val sigueOn = Animar.activas
    val umbral = with(LocalDensity.current) { 72.dp.toPx() }

    val dragMod = if (npor > 1) {
        Modifier.draggable(
            state = rememberDraggableState { d ->
                // Con animaciones, el dedo lleva la portada mientras se arrastra.
                if (sigueOn) dedo.floatValue += d * 0.6f
            },
            orientation = Orientation.Horizontal,
            onDragStarted = { arrastrando.value = true },
            onDragStopped = { velocidad ->
                arrastrando.value = false
                // Cambia de portada con un gesto rapido o con un desplazamiento que pase el umbral.
                val v = velocidad
                val pos = sigue.value + dedo.floatValue
                val dir = when {
                    // A leftward fling (negative velocity) moves forward and a rightward one back.
                    // The fling is tested before distance; the threshold is 72 dp, about 144 px at
                    // density 2.
                    v < -250f -> 1
                    pos < -umbral -> 1
                    v > 250f || pos > umbral -> -1
                    else -> 0
                }
                if (dir != 0) irPortada(dir)
                if (!sigueOn) {
                    dedo.floatValue = 0f
                } else {
                    // Saltar a la posicion de partida y asentarse con un rebote suave.
                    sigue.snapTo(if (dir != 0) dir * umbral * 0.7f else pos)
                    dedo.floatValue = 0f
                    sigue.animateTo(0f, spring(dampingRatio = 0.82f, stiffness = 320f))
                }
            },
        )
    } else Modifier

    // Si nada se mueve tras 900 ms, la portada vuelve a quedar recta.
    androidx.compose.runtime.LaunchedEffect(obra.clave, app.vista) {
        kotlinx.coroutines.delay(900)
        // This is skipped while a drag or spring is running, so it never cuts an animation short.
        if (!arrastrando.value && !sigue.isRunning) {
            dedo.floatValue = 0f
            if (sigue.value != 0f) sigue.snapTo(0f)
        }
    }
    // La pista toma su desplazamiento de la misma animacion (sigue + dedo).
    val movimiento = remember(sigue) { { sigue.value + dedo.floatValue } }

    NavColumna(modifier = Modifier.fillMaxWidth().then(dragMod), nombre = "portada entera") {
      portadaMovilContenido(escala, m, tamPortada, ficha.value, movimiento, fondo, idTrailer, app, obra, datos, rememberUpdatedState(fondoAlfa), npor, logo, etiqueta, alPulsar, irPortada)
    }
}


/**
 * Draws nothing on mobile unless the app is freshly installed; on larger screens it holds the
 * cover slot for up to 8 s after Portadas.desde, and always shows when freshly installed.
 */
@Composable
private fun PortadaVacia(app: App) {
    val medidas = LocalMedidas.current
    val escala = LocalEscala.current
    if (medidas.movil) {
        // Móvil: la portada vacía solo se muestra si la app es recién instalada.
        if (!recienInstalada()) return
        NavColumna(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = medidas.margen.dp, top = 20.dp, end = medidas.margen.dp, bottom = 12.dp),
            nombre = "portada entera", espacio = 12.dp,
        ) {
            // Bienvenida + botón para abrir Ajustes → Contenido → Addons.
            if (recienInstalada()) {
                Texto("Bienvenido", medidas.tituloGrande / escala, Piel.TEXTO, FontWeight.ExtraBold, maxLineas = 2)
                Texto(
                    "Añade addons en Ajustes → Contenido → Addons para ver aquí las novedades y reproducir contenido.",
                    14f,
                    Color(0xE6FFFFFF),
                    maxLineas = 3,
                )
                NavFila(modifier = Modifier.fillMaxWidth(), nombre = "portada") {
                    Boton(
                        "Añadir addons",
                        alPulsar = remember(app) { { abrirAjustes(app, "addons") } },
                        icono = Icons.Rounded.Extension,
                        estilo = Estilo.BLANCO,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    } else {
        // Si no es recién instalada, la portada vacía solo ocupa su hueco mientras quede
        // tiempo de espera (8 s) desde que empezaron a cargar las portadas.
        if (!recienInstalada()) {
            // Worked example: if the covers started loading 3000 ms ago, queda is 5000; after 8000
            // ms or more it is zero or negative. It is recomputed on every recomposition.
            val queda = 8000L - (System.currentTimeMillis() - Portadas.desde)
            // Keyed on the profile, so switching profile resets the flag from a freshly computed
            // queda.
            var espera by remember(Ajustes.perfil) { mutableStateOf(queda > 0L) }
            // A profile change cancels any pending delay and starts a new one; when queda is not
            // positive, the flag is already false.
            LaunchedEffect(Ajustes.perfil) {
                if (queda > 0L) {
                    delay(queda)
                    espera = false
                }
            }
            // remember and LaunchedEffect run before this return, so the timer keeps going while
            // the slot is hidden.
            if (!espera) return
        }
        val hueco = LocalHuecoCabecera.current
        val deslizado = LocalDeslizado.current
        // Con hueco de cabecera la altura es dinámica; si no, cae a medidas.altoPortada.
        val hPortada = hueco?.alto(medidas.altoPortada, 240f * escala, LocalDensity.current.density)
            ?: medidas.altoPortada
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(hPortada.dp)
                .then(
                    if (hueco != null) {
                        // Reports the header layout and current scroll offset on every placement,
                        // using 0 when there is no scroll state.
                        Modifier.onGloballyPositioned { hueco.cabecera = it; hueco.enVista(deslizado?.value ?: 0) }
                    } else Modifier
                )
                .background(Piel.FONDO, RectangleShape),
        ) {
            NavColumna(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = (medidas.margen * 2).dp, bottom = 40.dp * escala)
                    // Máx 520 dp en viewports "media" y 700 dp en los grandes.
                    .width(((if (medidas.media) 520f else 700f) * escala).dp),
                nombre = "portada entera", espacio = 12.dp,
            ) {
                // Bienvenida + botón si recién instalada, como en móvil.
                if (recienInstalada()) {
                    Texto("Bienvenido", medidas.tituloGrande / escala, Piel.TEXTO, FontWeight.ExtraBold, maxLineas = 2)
                    Texto(
                        "Añade addons en Ajustes → Contenido → Addons para ver aquí las novedades y reproducir contenido.",
                        15f,
                        Color(0xE6FFFFFF),
                        maxLineas = 3,
                    )
                }
                if (recienInstalada()) {
                    NavFila(nombre = "portada", espacio = 12.dp) {
                        Boton(
                            "Añadir addons",
                            alPulsar = remember(app) { { abrirAjustes(app, "addons") } },
                            icono = Icons.Rounded.Extension,
                            estilo = Estilo.BLANCO,
                        )
                    }
                }
            }
        }
    }
}



private val filas = HashMap<String, FilaDeInicio>()

private var filasDe = -1

@Composable
private fun tejaContenido(medidas: Medidas, sobre: Boolean, modelo: String, a: Color, b: Color, icono: ImageVector, titulo: String, contenido: BoxScope, viva: Boolean) {
    Box(
        Modifier
            .size(medidas.anchoTeja.dp, medidas.altoTeja.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Piel.TARJETA)
    ) {
        // La foto de fondo solo se dibuja cuando la teja no está encima y ya hay una foto para su modelo.
        if (!sobre) {
            val foto = fotosDeTeja[modelo]
            if (foto != null) {
                AsyncImage(
                    model = Tmdb.imagen(foto, "w780", false),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
        // Degradado con los colores de la teja; translúcido si puede haber foto debajo.
        val colorA = if (sobre) a else a.copy(alpha = 0.78039217f)
        val colorB = if (sobre) b else b.copy(alpha = 0.4509804f)
        Box(
            Modifier.fillMaxSize().background(
                Brush.linearGradient(listOf(colorA, colorB), start = Offset(0f, Float.POSITIVE_INFINITY), end = Offset(Float.POSITIVE_INFINITY, 0f))
            )
        )
        Box(Modifier.align(Alignment.BottomStart).padding(start = 18.dp, bottom = 14.dp)) {
            Texto(titulo, if (medidas.movil) 20f else 26f, Piel.TEXTO, FontWeight.ExtraBold)
        }
        Icon(icono, contentDescription = null, modifier = Modifier.align(Alignment.TopEnd).padding(top = 12.dp, end = 14.dp).size(aEscala(22f)), tint = Color(0xCCFFFFFF))
    }
}

/** @return true mientras alguna fila de inicio todavía está buscando. */
fun algunaFilaCargando(): Boolean = filas.values.any { it.buscando }

/** Apunta cuándo falló la fila si la fuente falló sin traer nada; si no, borra la marca. */
internal fun apuntarFallo(fila: FilaDeInicio, fuente: Fuente) {
    // 0 means no failure is recorded; a row that already holds works never records one.
    fila.falloEn = if (fila.obras.isEmpty() && fuente.fallo) SystemClock.elapsedRealtime() else 0L
}

/**
 * The carousel is never shown offline; the setting defaults to the catalog's conSecciones.
 */
fun conCarrusel(): Boolean = !Red.sinConexion && Ajustes.si("carrusel_portada", Catalogos.leer().conSecciones)

fun filaDe(clave: String): FilaDeInicio {
    // Si cambió el catálogo se vacían todas las filas y se tiran las portadas.
    if (filasDe != Catalogos.cambiados) {
        filas.clear()
        filasDe = Catalogos.cambiados
        Portadas.tirar()
    }
    // La fila va ligada a la huella del catálogo que la llenó.
    val k = "$clave#${Catalogos.huellaDe(clave)}"
    // With clave "estrenos" and huella 7 the key is "estrenos#7"; a new huella gets a fresh empty
    // row.
    return filas.getOrPut(k) { FilaDeInicio() }
}

fun filaMas(): Int = if (Rendimiento.ligero) 8 else 15

fun filaPrimeros(): Int = if (Rendimiento.ligero) 8 else 15

fun filaTope(): Int = if (Rendimiento.ligero) 24 else 45

private fun miListaPrimeros(): Int = if (Rendimiento.ligero) 8 else 20

/** Llena una fila vacía con su fuente, sin dejar que una cancelación la deje a medias. */
suspend fun precargarFila(clave: String, version: Int, nueva: () -> Fuente) {
    val f = filaDe(clave)
    // A row that is loading, already has works or is finished is left alone, so repeated calls do
    // nothing.
    if (f.buscando || f.obras.isNotEmpty() || f.acabada) return
    f.buscando = true
    try {
        // NonCancellable makes sure that once the fetch starts, version, fuente, obras, acabada
        // and falloEn are all written together, even if the caller is cancelled midway.
        withContext(NonCancellable) {
            // Building the source and fetching its first page run on Dispatchers.Default; the row
            // is written afterwards, back on the caller's dispatcher.
            val l = withContext(Dispatchers.Default) { rellenarFila(nueva) }
            val nuevas = withContext(Dispatchers.Default) { nuevasCarteles(l, 0) }
            f.version = version
            f.fuente = l
            f.obras.addAll(nuevas)
            f.acabada = !l.hayMas
            apuntarFallo(f, l)
        }
    } finally {
        // Runs even if nueva() or nuevasCarteles() throws, so algunaFilaCargando() does not stay true
        // and a later call can try again.
        f.buscando = false
    }
}

/** Los empezados de «Seguir viendo»: los ya hechos al momento (o los últimos del perfil) y, si
 *  no están al día, los de ahora en cuanto se hagan; null mientras no hay ninguna lista. */
@Composable
internal fun empezadosDeAhora(): List<Empezado>? {
    val lista by produceState(SeguirViendo.paraPintar(), SeguirViendo.clave()) { value = SeguirViendo.todos() }
    return lista
}

/** Pasa la portada [paso] puestos adelante (dando la vuelta al llegar al final). */
private fun verAbsoluto(paso: Long) {
    val n = Portadas.lista.size
    if (n == 0) return
    Portadas.i = ((Portadas.i + paso) % n).toInt()
    Portadas.cambio = System.currentTimeMillis()
}

/** Al abrir Inicio se precargan las imágenes de la portada y de «Seguir viendo» del perfil. */
private fun iniciarPrecarga() {
    Ajustes.perfil?.let { Precarga.imagenesDeInicio(it) }
}


/** Lo que se espera a la portada de un perfil antes de pintar Inicio sin ella. */
private const val PORTADA_TOPE_MS = 8_000L
