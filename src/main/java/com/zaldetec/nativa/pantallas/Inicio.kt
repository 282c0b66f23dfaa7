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
        onCartel: ((String, Any?) -> Unit)? = null) {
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
                hueco.filaMide(it.height, false) }
            else Modifier).alAsomar().then(filaArriba()).soloALaVista()
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(
            modifier = Modifier.padding(start = m.margen),
            contentAlignment = Alignment.TopStart) {
            Texto(titulo, 20f, Piel.TEXTO, FontWeight.Bold)
        }
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = correDeLado(
                Modifier.fillMaxWidth(), "fila $titulo"),
        ) {
            // The row's id is the title, so two rows with the same title share an id.
            NavFila(modifier = Modifier.padding(horizontal = m.margen * 2),
                    id = titulo,
                    sepIzq = m.sepCartel) {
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
                        { onCartel?.invoke(col.nombre, fotosDeTeja[col.id]) },
                        { app.ir(Vista.ColeccionV(ckey)) })
                }
            }
        }
    }
}


/** Avisa a la cabecera del alto que mide la fila. */
private fun medirFila(cabecera: HuecoCabecera, size: IntSize) {
    cabecera.filaMide(size.height)
}

/**
 * Los carteles de la fila, la caja "ver más" mientras quede por traer y la
 * tarjeta "ver todo" al final.
 */
@Composable
private fun RowScope.CartelesDeFila(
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
                alPulsar = { alElegir?.invoke(obra) },
                destacado = destacado,
                alMantener = { app.ir(Vista.Ficha(obra.tipo, obra.tmdb)) },
            )
        }
    }
    if (conVerMas && cuantas > 0 && (fila.buscando || !fila.acabada && cargadas < tope)) {
        CajaVerMas(fila.buscando) {
            if (!fila.buscando) {
                // Asks for everything left up to the cap at once: tope 40, cargadas 25 → 15.
                scope.launch { traer(fila, nueva, vistos, tope - cargadas) }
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
private fun nuevaConRelleno(nueva: () -> Fuente, vistos: State<Set<String>>): Fuente =
    Rellenar.si(nueva(), Rellenar.filtroDeAhora(vistos.value))

/**
 * Trae el siguiente lote de UNA fila. Una búsqueda por vez (nunca se piden
 * páginas en paralelo), y no rehace la fuente si ya la tiene. Un fallo NO
 * marca el final: el botón sigue y se reintenta. Todo corre seguido
 * (NonCancellable).
 */
private suspend fun traer(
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
                ?: withContext(Dispatchers.Default) { nuevaConRelleno(nueva, vistos) }
                    .also { fila.fuente = it }
            val nuevas = withContext(Dispatchers.Default) {
                fuente.proximas(n)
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
    if (faro != null) base = base.onSizeChanged { faro.filaMide(it.height) }
    Column(modifier = base.alAsomar().then(filaArriba())
        .soloALaVista()
        .padding(top = 10.dp, bottom = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.padding(start = m.margen)) { Texto(titulo, 20f, Piel.TEXTO, FontWeight.Bold) }
        Box(Modifier.fillMaxWidth().correDeLado("fila $titulo")) {
            NavFila(Modifier.padding(horizontal = m.margen * 2), titulo, espacio = m.sepCartel, verticalAlignment = Alignment.Top) {
                // Keying by clave keeps each card's state with its work when the list shifts.
                items.forEach { obra -> key(obra.clave) { Cartel(obra, onClick = { alClickear?.invoke(obra) }, enMiLista = true, onDetail = { app.ir(Vista.Ficha(obra.tipo, obra.tmdb)) }) } }
                // "Ver más": crece la fila.
                if (todos.size > vistos.value && vistos.value < filaTope()) {
                    // Capped at filaTope(). For example, if vistos is 20, filaMas() is 10 and
                    // filaTope() is 25, vistos becomes 25 and the button disappears.
                    CajaVerMas(false, onClick = { vistos.value = (vistos.value + filaMas()).coerceAtMost(filaTope()) })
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
    onCartel: ((String) -> Unit)? = null,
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
                        if (seguir == null) FilaSeguir(app, nombre, if (marca == "seguir_pelicula") "pelicula" else "serie", onCartel)
                        else if (marca == seguir) FilaSeguir(app, "Seguir viendo", null, onCartel)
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
    cat: Catalogo, mixto: Boolean, mezclarTipos: Boolean, app: App, nombre: String, onCartel: ((String) -> Unit)?,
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
private fun marcarMirando() {
    // Wall-clock milliseconds, not a monotonic time.
    Portadas.mirando = System.currentTimeMillis()
}

/** Guarda dónde quedó la cabecera y avisa de cuánto se ha desplazado la pantalla. */
private fun HuecoCabecera.colocar(scroll: ScrollState?, coordenadas: LayoutCoordinates) {
    cabecera = coordenadas
    // Without a scroll state the offset reported is 0.
    enVista(scroll?.value ?: 0)
}

/** Cuerpo de la portada: título o logo, datos, sinopsis, etiquetas, botones y la columna lateral. */
@Composable
private fun RowScope.ContenidoPortada(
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
    estadoFoco: MutableState<Nodo?>,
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
                .padding(start = medidas.margen * 2, top = (escala * 16).dp, bottom = (escala * 20).dp)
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
                    LogoDePortada(compacta, logo, escala, obra, medidas, detalles)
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
            NavFila(nombre = "portada", recordar = true, espacio = 12.dp) {
                BotonesDePortada(obra, app, alPulsar, medidas, estadoFoco, fondo, destacada)
            }
        }
        val total = Portadas.lista.size
        // Inactive unless the trailer background is active and Portadas.lista holds at least two
        // entries.
        NavColumna(
            Modifier
                .align(Alignment.BottomEnd)
                .padding(end = medidas.margen + 16.dp, bottom = (escala * 20).dp),
            "lado de la portada",
            activa = fondo.activo && total > 1,
            espacio = 12.dp,
            alineacion = Alignment.End
        ) {
            LadoDePortada(app, fondo, obra, alPulsar, estadoFoco, total)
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
        TituloOLogo(tituloDe(obra, portadaJson.value), logo, medidas.tituloGrande / escala, 520f, base)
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
    Boton(pv.second ?: "Reproducir", alVer, Icons.Filled.PlayArrow, Estilo.BLANCO, descripcion = "Reproducir", activo = hayEnlaces(obra.tipo), onLargo = alVerLargo, alEnfocar = alEnfocar, conTexto = true)
    val alInfo = remember(app, obra) { { app.ir(Vista.Ficha(obra.tipo, obra.tmdb)) } }
    Boton("Más información", alInfo, Icons.Filled.Info, Estilo.CONTORNO, alEnfocar = alEnfocar, conTexto = true)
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
    Boton("Tráiler", alTrailer, Icons.Filled.Movie, estiloTrailer, activo = trOn, alEnfocar = alEnfocar, conTexto = true)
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
private fun ColumnScope.portadaMovilContenido(
    escala: Float,
    medidas: Medidas,
    tamPortada: MutableState<IntSize>,
    mostrarTrailer: Boolean,
    desplazamiento: () -> Float,
    fondo: TrailerFondo,
    trailerKey: String,
    app: App,
    obra: Obra,
    json: JSONObject?,
    rotoFondo: State<Boolean>,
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
                                "w780",
                            )
                            ImagenQueLlega(
                                arte,
                                profundidad(Modifier.fillMaxSize()),
                                fundido = true,
                            ) { rotoFondo.value }
                        }
                        // El trailer: video a todo el recorte de la portada.
                        VideoTrailerFondo(
                            fondo,
                            trailerKey,
                            Modifier.matchParentSize(),
                            activo = true,
                        ) {
                            finDeTrailer(trailerKey, fondo, app, obra)
                        }
                    }
                    // Bloque de datos: titulo o logo, datos, sinopsis, etiquetas y filas navegables.
                    Column(Modifier.fillMaxWidth().padding(start = medidas.margen, end = medidas.margen, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // One shared modifier, so the title, data, synopsis and tags all scroll
                        // and arrive together, keyed on obra.clave.
                        val movil = Modifier.graphicsLayer { translationY = desplazamiento() }.llegada(obra.clave, 6, 480)
                        Box(Modifier.fillMaxWidth().then(movil), contentAlignment = Alignment.BottomCenter) {
                            // Textos transparentes que reservan el alto del
                            // titulo mas largo; el logo o el titulo real se
                            // dibujan encima, pegados abajo.
                            Texto("A\nA\nA\nA", 14f, Color.Transparent, maxLineas = 4, autoAjuste = false, animar = false)
                            // Both transparent texts are laid out only to give the box its height.
                            // The second uses the real title's size, so the box is tall enough for
                            // any title up to two lines. A logo or a short title then never
                            // changes the height.
                            Texto("A\nA", medidas.tituloGrande / escala, Color.Transparent, FontWeight.ExtraBold, maxLineas = 2, autoAjuste = false, animar = false)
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
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                        Box(Modifier.then(movil)) { DatosDePortada(obra, json) }
                        // An empty overview falls back to obra.sinopsis. minLineas equal to
                        // maxLineas fixes the synopsis at three lines, so the rows below keep
                        // their place whatever its length.
                        Texto(
                            json?.optString("overview")?.ifEmpty { null } ?: obra.sinopsis, escala = 14f,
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
                            label = "portada",
                            triggerEnIzq = true,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            tabsNavegables(app, obra, tabOrden, modoObra, onVerHero)
                        }
                        NavFila(label = "m\u00e1s de la portada", separacion = 12.dp) {
                            activarMas(app, obra, onVerHero, trailerKey, fondo, mostrarTrailer)
                        }
                        // The carousel controls appear only with two or more images, since zero or
                        // one leaves nothing to switch between.
                        if (cantImagenes > 1) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                            NavFila(label = "carrusel", separacion = 10.dp) {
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


/** Saca la primera obra, respetando el orden del catálogo. Si hace falta la lista de
 *  empezados y aún no llegó, el resultado queda pendiente. */
private fun primeraDeInicio(
    catalogos: List<Pair<Catalogo, FilaDeInicio?>>,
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
