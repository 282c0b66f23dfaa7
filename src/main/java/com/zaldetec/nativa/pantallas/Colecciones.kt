/*
 * Builds the collection screens and the preview panel beside them. PantallaColeccion takes one
 * EstadoColeccion per key from a cache that lives for the whole process. It fills that state
 * through pantallaColeccionTraer, which runs traerYa either over a paged source or over a single
 * TMDB collection request for keys starting with "saga:". When a card gets focus it writes its
 * obra into the shared Cabecera, and PanelPrevia reacts by loading the cached record, then the
 * full record and the logo after short pauses. PantallaSagas lists sagas, and irSaga opens each
 * one under a "saga:" key, which leads back into PantallaColeccion.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import coil3.compose.AsyncImage
import com.zaldetec.nativa.addons.Dedicados
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.catalogo.CompartirRed
import com.zaldetec.nativa.catalogo.Generos
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.Rellenar
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.NavFilaPartida
import com.zaldetec.nativa.nav.NavRejilla
import com.zaldetec.nativa.ui.*
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Obras que se traen por página en una colección. */
const val POR_VEZ_COLECCION = 15

/** Colecciones de TMDB que forman la pantalla de sagas. */
internal val SAGAS = listOf(
  1241, 10, 86311, 645, 9485, 748, 263, 295, 328, 119, 131292, 131635, 131296, 131295, 10194, 87359,
  284433, 448150, 528, 404609, 556, 87096, 33514, 2344, 2150, 121938, 8354, 84, 264, 8650, 656, 230,
  8945, 8091, 31562, 173710, 86066, 86119, 1570, 295130, 86055, 435259, 495527, 399, 2883, 391860,
  137697, 468222, 89137, 137696, 77816, 313086, 1575, 87118, 382685, 2602, 17255, 9743, 91361, 9888,
  386382, 304, 8864, 115575, 120794, 4246, 14740, 1069584, 102322, 135483, 14890, 85943, 420, 726871,
  5039, 2326, 2806, 1733, 126125, 2980, 228446, 531330, 9735, 8580, 553717, 735, 2366, 544669, 8581,
  945, 90863, 17235, 12263, 63043, 1960, 85861, 2467, 9338, 8537, 151, 74508, 1709, 8917, 488924,
  1657, 131, 9332, 2248,
)

/** Estados de colección ya traídos, por clave, firma y huella: volver no las recarga. */
private val colecciones = HashMap<String, EstadoColeccion>()
/** Revisión del catálogo con la que se montó [colecciones]: si cambia, se vacía. */
private var coleccionesDe = -1

/**
 * Panel lateral con la obra en que esté el cursor: fondo, título o logo, datos,
 * etiquetas, cifras, lema y sinopsis.
 */
@Composable
fun PanelPrevia(cabecera: Cabecera) {
  val plano = LocalMedidas.current
  val escala = LocalEscala.current
  val obra = cabecera.obra
  // Ficha al momento desde la caché; la completa y el logo, tras una pausa y si sigue la misma obra.
  LaunchedEffect(obra) {
    // The effect restarts whenever obra changes and cancels the previous run, so a null obra only
    // ends it and the panel shows the placeholder.
    if (obra == null) return@LaunchedEffect
    // The cached record shows at once, and the logo is cleared so the previous obra's logo is not
    // drawn over the new one.
    cabecera.ficha = Tmdb.ficha(obra.clave)
    cabecera.logo = null
    // The 350 ms pause lets the cursor sweep across cards without a full request for each; the
    // equality checks after each delay skip the work if the focused obra has changed meanwhile.
    delay(350)
    if (cabecera.obra != obra) return@LaunchedEffect
    cabecera.ficha = Tmdb.traer(obra.clave)
    delay(50)
    if (cabecera.obra != obra) return@LaunchedEffect
    cabecera.logo = Tmdb.logo(obra.clave)
  }
  // A null level means the panel is painted with the flat surface colour. Otherwise it gets a
  // tint-to-background gradient whose alphas come from the level.
  val nivel = Cristal.nivel()
  Box(Modifier.width(plano.anchoPanel.dp).fillMaxHeight().then(
    if (nivel != null) Modifier.background(
      degradadoComoWeb(Piel.ROSA.copy(alpha = nivel.tinte), Piel.FONDO.copy(alpha = nivel.fondo)))
    else Modifier.background(Piel.SUPERFICIE)
  )) {
    // This is the 1 dp left border. zIndex 1 draws it above the later siblings, including the
    // backdrop image.
    Box(Modifier.width(1.dp).fillMaxHeight().zIndex(1f).background(Piel.BORDE))
    if (obra == null) {
      Column(Modifier.fillMaxWidth().padding(40.dp), verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Filled.Explore, null, Modifier.size(aEscala(48f)), tint = Piel.ROSA)
        Texto("Pasa por un cartel para ver aquí su fondo, sus datos y su sinopsis.", 14f,
          color = Piel.TENUE, alineacion = TextAlign.Center)
      }
    } else {
      val ficha = cabecera.ficha
      val tvdb = imagenesTvdb(obra.clave, obra.titulo, obra.fondo == null && obra.cartel == null)
      Column(Modifier.fillMaxSize()) {
        // The header height is 170 in the compact layout and 226 otherwise, times escala; at
        // escala 1.25 the second gives 282.5 dp.
        Box(Modifier.fillMaxWidth().height(((if (plano.media) 170f else 226f) * escala).dp).then(
          if (nivel != null) Modifier.graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
            .drawWithContent {
              // La imagen se desvanece hacia abajo.
              drawContent()
              // DstIn keeps the drawn image only where the brush is opaque: fully down to 55% of
              // the height, then fading out at the bottom. Offscreen compositing confines that
              // blend to this layer, so the panel behind is not cut away.
              drawRect(Brush.verticalGradient(0.55f to Color.Black, 1f to Color.Transparent),
                blendMode = BlendMode.DstIn)
            }
          else Modifier.background(Piel.TARJETA)
        )) {
          // The image is chosen in this order: the record's backdrop (skipped when empty), then
          // obra.fondo, then obra.cartel, and finally the TVDB backdrop or poster.
          val fondo = ficha?.optString("backdrop_path")?.ifEmpty { null } ?: obra.fondo ?: obra.cartel
            ?: tvdb?.let { it.fondoPara(Rendimiento.ligero) ?: it.cartel }
          if (fondo != null) AsyncImage(Tmdb.imagen(fondo, "", false), null, Modifier.fillMaxSize(),
            alignment = Alignment.TopCenter, contentScale = ContentScale.Crop)
          // Without glass there is no alpha fade, so a gradient from transparent to the surface
          // colour blends the image into the panel instead.
          if (nivel == null) Box(Modifier.fillMaxSize().background(
            Brush.verticalGradient(0.55f to Piel.alfa(Piel.SUPERFICIE, 0), 1f to Piel.SUPERFICIE)))
        }
        Column(Modifier.weight(1f).padding(start = 22.dp, top = 0.dp, end = 22.dp, bottom = 24.dp),
          verticalArrangement = Arrangement.spacedBy(10.dp)) {
          // The logo's maximum width is the panel width minus 60, divided by escala; for example,
          // a 400-wide panel at escala 1.25 gives 272 dp.
          TituloOLogo(tituloDe(obra, ficha), cabecera.logo, 24f,
            ((plano.anchoPanel - 60f) / escala).dp, (90f / escala).dp)
          val anio = obra.anio.ifEmpty { null }
          // Series show their season count, with the singular for one, and fall back to "Serie"
          // when the record has no positive count. Films show their runtime, or nothing when it is
          // missing or zero.
          val duracion = if (obra.tipo == "serie") {
            ficha?.optInt("number_of_seasons")?.takeIf { it > 0 }
              ?.let { if (it == 1) "1 temporada" else "$it temporadas" } ?: "Serie"
          } else {
            ficha?.optInt("runtime")?.takeIf { it > 0 }?.let {
              // Runtimes of 60 minutes or more are split into hours and remaining minutes: 135
              // becomes 2 and 15.
              if (it >= 60) (it / 60).toString() + "" + String.format("", it % 60) + " min" else "$it min"
            }
          }
          Texto(listOfNotNull(anio, duracion).joinToString(""), 13f, color = Color(0xCCFFFFFF))
          val generos = Generos.deFicha(ficha, obra.tipo, 4)
          if (!generos.isNullOrEmpty()) Texto(generos.joinToString(""), 13f, color = Piel.TENUE)
          NavFilaPartida(espacio = 6.dp, lineas = 6.dp) {
            EtiquetaDisponible(obra.tipo, obra.tmdb)
            if (obra.tipo == "serie") {
              // The TMDB status goes through ESTADOS, and an unmapped status gives no tag. Only
              // the airing and in-production states are green; every other state is pink.
              ficha?.optString("status")?.let { ESTADOS[it] }?.let { estado ->
                Etiqueta(estado,
                  if (estado != "En emisión" && estado != "En producción") Piel.ROSA else Piel.VERDE,
                  Color(0x22FFFFFF))
              }
            }
            // The record's vote_average is used if present; otherwise, or with no record at all,
            // obra.nota is.
            FilaDeNotas(obra.tipo, obra.tmdb, ficha?.optDouble("vote_average", obra.nota) ?: obra.nota)
          }
          val cifras = ArrayList<String>()
          if (obra.tipo == "pelicula") {
            // Budget and revenue are shown only for films, and each one only when it is positive.
            ficha?.optLong("budget")?.takeIf { it > 0L }?.let { cifras.add("Presupuesto: " + dinero(it)) }
            ficha?.optLong("revenue")?.takeIf { it > 0L }?.let { cifras.add("Recaudación: " + dinero(it)) }
          }
          if (cifras.isNotEmpty()) Texto(cifras.joinToString("\n"), 12f, color = Piel.TENUE)
          ficha?.optString("tagline")?.takeIf { it.isNotBlank() }?.let {
            Texto(it, 14f, color = Piel.ROSA, maxLineas = 2, cursiva = true)
          }
          // La sinopsis ocupa el resto: tantas líneas como quepan.
          BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // The line height is measured in pixels from the scaled font size. The line count is
            // the box height divided by that, with a minimum of 1: 300 px over 50 px allows 6
            // lines. An unbounded height means no limit.
            val linea = with(LocalDensity.current) { tamLetra(20.019999f).toPx() }
            val lineas = if (constraints.hasBoundedHeight && linea > 0f)
              (constraints.maxHeight / linea).toInt().coerceAtLeast(1) else Int.MAX_VALUE
            // An empty overview in the record falls back to obra.sinopsis; if that is empty too,
            // the placeholder text is shown.
            val sinopsis = ficha?.optString("overview")?.ifEmpty { null } ?: obra.sinopsis
            Texto(sinopsis.ifEmpty { "Sin sinopsis." }, 14f, color = Color(0xE6FFFFFF), maxLineas = lineas)
          }
        }
      }
    }
  }
}

/**
 * Colección: cabecera arriba (nombre, total, descripción, progreso, avisos) y las obras
 * debajo, en cuadrícula. En las editables, cada cartel tiene un menú para quitarlo.
 */
@Composable
fun PantallaColeccion(app: App, clave: String) {
  // The sagas key and collections with two types have their own screens and return before any
  // state is built here.
  if (clave == "sagas") { PantallaSagas(app); return }
  // Colección con dos tipos: pantalla propia.
  if (conDosTipos(clave)) coleccionDeClave(clave)?.let { PantallaDosTipos(app, it); return }
  // Catalogos.cambiados serves as a revision key, so conf and the cached state are recomputed
  // after any catalog change.
  val revision = Catalogos.cambiados
  val conf = remember(revision, clave) { coleccionDeClave(clave) }
  // Una colección seguida se marca al día al abrirla.
  LaunchedEffect(clave) { conf?.seguida?.let { CompartirRed.alDia(it.codigo) } }
  val plano = LocalMedidas.current
  // La firma y la huella del catálogo entran en la clave del estado, para recargar al cambiar.
  val firmaDe = if (clave.startsWith(""))
    // The signature comes from Dedicados.firmaDe for the catalog entry whose id is the last
    // segment of the key. It is 0 when no entry matches.
    Catalogos.leer().deId(clave.removePrefix("").split(*charArrayOf()).last())?.let(Dedicados::firmaDe) ?: 0
  else 0
  val huella = Catalogos.huellaDe(
    if (clave.startsWith("")) "" + clave.removePrefix("").split(*charArrayOf()).last() else clave)
  // If the catalog revision differs from the one the cache was built with, the whole cache is
  // emptied first. That stops any state built before the change from surviving.
  val coleccion = remember(revision, clave, firmaDe, huella) {
    if (coleccionesDe != Catalogos.cambiados) {
      colecciones.clear()
      coleccionesDe = Catalogos.cambiados
    }
    // The cache key joins the collection key, signature and fingerprint, for example
    // "favoritos|0|7". A change in either of the last two creates a fresh state that fetches from
    // scratch.
    val firma = "$clave|$firmaDe|$huella"
    // Fuera los estados viejos de esta misma colección.
    colecciones.keys.removeAll { it != firma && it.startsWith("$clave|") }
    // Returning to the screen finds the same state with its pages already loaded, so nothing is
    // fetched again.
    colecciones.getOrPut(firma) { EstadoColeccion(clave) }
  }
  val scope = rememberCoroutineScope()
  // The Cabecera is shared by this screen's cards, which write the focused obra, and PanelPrevia,
  // which reads it.
  val cabecera = remember { Cabecera() }

  // The effect restarts when the key, the signature or the state object changes, which covers
  // every case where the cache handed out a new state.
  LaunchedEffect(clave, firmaDe, coleccion) { pantallaColeccionEnfocarPrimera(coleccion, clave, app) }

  val titulo = coleccion.titulo.ifEmpty { "Colección" }
  val debajo = coleccion.debajo
  // Si el total se cuenta en películas o en títulos.
  val soloPeliculas = clave.startsWith("saga:") || COLECCIONES.any { it.clave == clave } ||
    Catalogos.leer().coleccion(clave)?.tipo == "pelicula" || clave.endsWith("@pelicula")

  Row(Modifier.fillMaxSize()) {
    // La columna de siempre (cabecera + cuadrícula) y, a la derecha, la previa con el
    // fondo y los datos de la obra en que esté el cursor.
    Column(Modifier.weight(1f).fillMaxHeight().rebote().correVertical("colección").hueco(), Arrangement.Top, Alignment.Start) {
      Column(Modifier.padding(start = plano.margen.dp, top = 20.dp, end = plano.margen.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Bottom) {
          Texto(titulo, if (plano.movil) 24f else 30f, color = Piel.TEXTO, peso = FontWeight.ExtraBold)
          // The count appears only after the first fetch finishes. For sagas it is the number of
          // loaded films; otherwise it is the larger of the loaded count and the source's total,
          // since the total can exceed what has been paged in so far.
          if (coleccion.traido) Texto(
            if (clave.startsWith("saga:")) "${coleccion.obras.size} películas"
            else "${conMiles(maxOf(coleccion.obras.size, coleccion.fuente?.total ?: 0))} ${if (soloPeliculas) "películas" else "títulos"}",
            13f, color = Piel.TENUE,
          )
        }
        if (debajo.isNotEmpty()) Texto(debajo, 13f, color = Piel.TENUE, maxLineas = 2)
        // The progress bar counts fully watched obras against that same total.
        if (conf?.progreso == true && coleccion.traido) BarraProgreso(
          coleccion.obras.count(::vistaEntera), maxOf(coleccion.obras.size, coleccion.fuente?.total ?: 0),
        )
        // The warning text depends on reglasEnPausa: one version says only hand-picked items
        // remain, the other just says the rules are paused.
        if (conf != null && Catalogos.enPausa(conf)) {
          val todas = Catalogos.reglasEnPausa(conf)
          Texto(
            if (todas) "Sin clave de TMDB, algunas reglas están en pausa: solo sale lo elegido a mano. Vuelve todo al poner la clave."
            else "Sin clave de TMDB, algunas reglas están en pausa. Vuelven al poner la clave.",
            12f, color = Piel.AMARILLO, maxLineas = 2,
          )
        }
        conf?.seguida?.takeIf { it.retirada }?.let {
          Texto("El dueño ya no la comparte. Se puede guardar como propia.",
            12f, color = Piel.AMARILLO, maxLineas = 2)
        }
      }
      Column(Modifier.padding(start = plano.margen.dp, top = 10.dp, end = plano.margen.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The spinner shows only while nothing is loaded and a fetch is running. The empty message
        // appears only after a fetch has finished with no obras.
        if (coleccion.obras.isEmpty() && coleccion.buscando) {
          Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(34.dp), color = Piel.ROSA, strokeWidth = 3.dp)
          }
        }
        if (coleccion.obras.isEmpty() && coleccion.traido) Texto("No hay nada aquí (¿sin conexión con TMDB?).", 14f, color = Piel.TENUE)
        NavColumna(nombre = "colección") {
          NavRejilla(nombre = "colección", hueco = plano.sepCartel.dp) {
            coleccion.obras.forEach { obra ->
              key(obra.clave) {
                // onLargo is null for collections that are not editable, so their cards get no
                // removal menu. onClic records the collection and obra in DesdeColeccion before
                // navigating to the detail view.
                Cartel(obra,
                  onFoco = { cabecera.obra = obra },
                  onLargo = conf?.takeIf { it.editable }?.let { c -> { menuQuitarCartel(app, obra, c) } },
                  onClic = {
                    DesdeColeccion.id = conf?.id
                    DesdeColeccion.clave = obra.clave
                    app.ir(Vista.Ficha(obra.tipo, obra.tmdb))
                  })
              }
            }
            // The "see more" box stays while more pages remain or a fetch is running, but never on
            // an empty list, which has its own spinner.
            if ((coleccion.hayMas || coleccion.buscando) && coleccion.obras.isNotEmpty()) {
              key(clave) {
                // The launch uses the screen's scope, but the fetch inside pantallaColeccionTraer
                // is non-cancellable, so leaving the screen does not cut a page in half.
                CajaVerMas(coleccion.buscando) { scope.launch { pantallaColeccionTraerPrimera(coleccion, clave) } }
              }
            }
          }
        }
      }
    }
    // La previa solo fuera del móvil.
    if (!plano.movil) PanelPrevia(cabecera)
  }
}

/** Trae una página de una colección o una saga entera. */
private suspend fun traerYa(clave: String, coleccion: EstadoColeccion, cuantas: Int) {
  // Keys without the saga prefix page through a source. Saga keys load every part in one request
  // further down.
  if (!clave.startsWith("saga:")) {
    // The source is built once and stored in the state, and later pages reuse it. Title and
    // subtitle are set from the plan even when its source is null.
    val fuente = coleccion.fuente ?: Catalogos.fuenteColeccion(clave)?.let { plan ->
      coleccion.titulo = plan.second
      coleccion.debajo = plan.third
      plan.first?.let { Rellenar.si(it, Rellenar.filtroDeAhora()) }?.also { coleccion.fuente = it }
    }
    // With no source, the state is marked fetched with nothing more to load, so the screen shows
    // the empty message instead of a spinner forever.
    if (fuente == null) {
      coleccion.hayMas = false
      coleccion.traido = true
      return
    }
    // Up to cuantas obras are appended, and hayMas mirrors the source so the "see more" box
    // disappears when it runs out.
    coleccion.obras.addAll(fuente.mas(cuantas))
    coleccion.hayMas = fuente.hayMas
    coleccion.traido = true
    return
  }
  // The saga JSON is kept in the state after the first request. A null reply is stored as null, so
  // the next call asks again.
  val saga = coleccion.saga ?: Tmdb.pedir("collection/" + clave.removePrefix("saga:"))
    .also { coleccion.saga = it }
  // Each part becomes an Obra typed by its media_type. A missing parts array yields an empty list.
  val obras = saga?.optJSONArray("parts")?.let { a ->
    (0 until a.length()).map { a.getJSONObject(it).let { j -> Obra.de(j, if (j.optString("media_type") == "") "serie" else "pelicula") } }
  } ?: emptyList()
  // La colección guardada de esa saga, con su orden y su nombre.
  val conf = Catalogos.leer().colecciones.firstOrNull { it.saga?.toString() == clave.removePrefix("saga:") }
  // Without a saved collection, parts are sorted ascending by date, and dateless ones go last.
  coleccion.obras.addAll(ordenar(obras, conf?.orden ?: "fecha", conf?.asc ?: true))
  // A non-empty saved name takes precedence over the cleaned TMDB name.
  coleccion.titulo = conf?.nombre?.takeIf { it.isNotEmpty() } ?: nombreDeSaga(saga)
  coleccion.debajo = saga?.optString("overview").orEmpty()
  coleccion.hayMas = false   // la saga entera va de un viaje
  coleccion.traido = true
}

/** Trae una página si no hay otra en camino; no se corta aunque se salga de la pantalla. */
internal suspend fun pantallaColeccionTraer(coleccion: EstadoColeccion, clave: String, cuantas: Int = POR_VEZ_COLECCION) {
  // The check and the set both happen before any suspension point, so a second call made while a
  // fetch is running returns immediately instead of appending a duplicate page.
  if (coleccion.buscando) return
  coleccion.buscando = true
  try {
    // NonCancellable lets a fetch finish after the screen's scope is cancelled; the result lands
    // in the cached state and shows up on return. The finally clears buscando even if the fetch
    // throws.
    withContext(NonCancellable) { traerYa(clave, coleccion, cuantas) }
  } finally { coleccion.buscando = false }
}

/** Menú de un cartel en una colección editable: quitarlo de ella o usarlo de portada. */
private fun menuQuitarCartel(app: App, obra: Obra, conf: ColeccionConf) =
  menuDelCartel(app, obra, extras = listOf(
    App.Opcion("Quitar de esta colección", Icons.Filled.RemoveCircleOutline, hacer = { menuQuitar(app, conf, obra) }),
    opcionPortada(app, conf.id, obra),
  ))

/**
 * Shows the saga grid. Each card is built straight from a TMDB collection JSON, and a click opens
 * it as a saga collection.
 */
@Composable
private fun PantallaSagas(app: App) {
  val plano = LocalMedidas.current
  val sagas = remember { mutableStateListOf<JSONObject>() }
  // The loading flag is passed to the loader as a MutableState so it can be cleared from there.
  // That switches the spinner to the failure message when no saga arrived.
  val cargandoEstado = remember { mutableStateOf(true) }
  val cargando by cargandoEstado
  // Las sagas se van añadiendo según llegan de TMDB, de diez en diez.
  LaunchedEffect(Unit) { pantallaSagasCargar(sagas, app, cargandoEstado) }
  Column(Modifier.fillMaxSize().rebote().correVertical("colecciones"), Arrangement.Top, Alignment.Start) {
    Column(Modifier.padding(start = plano.margen.dp, top = 20.dp, end = plano.margen.dp, bottom = 6.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp)) {
      Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Bottom) {
        Texto("Grandes sagas", if (plano.movil) 24f else 30f, color = Piel.TEXTO, peso = FontWeight.ExtraBold)
        Texto("${sagas.size} sagas", 13f, color = Piel.TENUE)
      }
      Texto("Pulsa una para ver sus películas, en orden.", 13f, color = Piel.TENUE)
    }
    Column(Modifier.padding(start = plano.margen.dp, top = 10.dp, end = plano.margen.dp, bottom = 24.dp)) {
      if (sagas.isEmpty() && cargando) {
        Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
          CircularProgressIndicator(Modifier.size(34.dp), color = Piel.ROSA, strokeWidth = 3.dp)
        }
      }
      if (sagas.isEmpty() && !cargando) Texto("No se han podido traer las sagas de TMDB.", 14f, color = Piel.TENUE)
      NavColumna(nombre = "sagas") { RejillaOFila("sagas") { sagas.forEach { s ->
        val partes = s.optJSONArray("parts")?.length() ?: 0
        val n = s.optLong("").toString()
        val nombre = nombreDeSaga(s)
        // A minimal Obra is built from the saga JSON so the standard Cartel can draw it. Marks are
        // hidden, and the click goes to irSaga.
        Cartel(Obra("pelicula", n, nombre,
          s.optString("poster_path").ifEmpty { null }, s.optString("backdrop_path").ifEmpty { null },
          "", 0.0, 0, 0.0, s.optString("overview"), emptyList(), ""),
          rol = "$partes películas", verMarcas = false, onClic = { irSaga(app, s) }, onFoco = {})
      } } }
    }
  }
}

/**
 * The "saga:" key sends PantallaColeccion down traerYa's saga path, where the id after the prefix
 * is requested as a TMDB collection.
 */
private fun irSaga(app: App, saga: JSONObject) =
  app.ir(Vista.ColeccionV("saga:${saga.optLong("")}"))

/**
 * The Spanish collection and trilogy suffixes are removed. A null saga or a name that ends up
 * empty gives "Saga".
 */
internal fun nombreDeSaga(saga: JSONObject?) =
  saga?.optString("name")?.replace(" - Colección", "")?.replace(" - Trilogía", "")
    ?.ifEmpty { null } ?: "Saga"

/** Ordena las obras por el campo dado; si no es uno conocido, por fecha (las que no
 *  tienen, al final). [asc] en falso invierte el orden. */
private fun ordenar(obras: List<Obra>, orden: String, asc: Boolean) = when (orden) {
  "titulo" -> obras.sortedBy { it.titulo.lowercase() }
  "nota" -> obras.sortedBy { it.nota }
  "votos" -> obras.sortedBy { it.votos }
  "popularidad" -> obras.sortedBy { it.popularidad }
  else -> obras.sortedBy { it.fecha.ifEmpty { "9999" } }
}.let { if (asc) it else it.reversed() }

/** El fondo del panel como en la web: del tinte arriba al fondo abajo. */
private fun degradadoComoWeb(arriba: Color, abajo: Color): Brush = Brush.verticalGradient(listOf(arriba, abajo))
