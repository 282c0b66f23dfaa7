@file:JvmName("SeccionesKt")
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.Disponibles
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.datos.Progreso
import com.zaldetec.nativa.nav.Elemento
import com.zaldetec.nativa.nav.ElementoUi
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.nav.LocalNav
import com.zaldetec.nativa.telegram.Bots
import com.zaldetec.nativa.ui.Rendimiento
import com.zaldetec.nativa.ui.Vista
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zaldetec.nativa.R
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Parental
import com.zaldetec.nativa.ui.FormaApp
import com.zaldetec.nativa.ui.ImagenApp
import com.zaldetec.nativa.ui.LocalApp
import com.zaldetec.nativa.ui.LocalAsoma
import com.zaldetec.nativa.ui.alAsomar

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
                }.dp, end = medidas.margen.dp, bottom = if (medidas.movil) 4f else 0f
            )
            .then(if (barraFilaUnica) Modifier.offset(y = (-12).dp) else Modifier),
        "orden",
        espacio = (if (medidas.movil) 14 else 20).dp,
        cargando = cargando,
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
    }, Icons.Filled.PlayArrow, Estilo.BLANCO, "Reproducir", enabled = hayEnlaces, onPulsadoMas = {
        queVer?.let { ver(app, it.first, true) }
    }, grande = true)
    Boton("Más información", {
        obra?.let { app.ir(Vista.Ficha(it.tipo, it.tmdb)) }
    }, Icons.Filled.Info, Estilo.CONTORNO, grande = true)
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
    }, Icons.Filled.Movie, Estilo.CONTORNO, enabled = traduccion != null, grande = true)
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
        onVerMasPulsado = onVerMas,
        onEnfocado = { ui -> mant[0] = ui },
    ) { tildado ->
        val ancho = medidas.w(600.dp)
        val interno = medidas.w(28.dp)
        Box(
            modifier = Modifier
                .width(ancho)
                .clip(RoundedCornerShape(if (cartelesEncendidos) medidas.w(10.dp) else medidas.w(6.dp)))
                .then(
                    if (cartelesEncendidos) Modifier
                        .border(medidas.w(2.dp), Naranja.copy(alpha = if (tildado) pulso else 0.22f), RoundedCornerShape(medidas.w(10.dp)))
                        .background(Naranja.copy(alpha = if (tildado) pulso * 0.45f else 0.10f))
                    else Modifier
                        .border(
                            if (tildado) medidas.w(3.dp) else medidas.w(2.dp),
                            if (tildado) Naranja else SaliLinea,
                            RoundedCornerShape(medidas.w(6.dp)),
                        )
                        .background(if (tildado) Naranja.copy(alpha = pulso) else Color(0x08FFFFFF)),
                )
                .onFocusChanged { vista = it.hasFocus }
                .padding(horizontal = interno)
                .height(if (cartelesEncendidos) medidas.w(74.dp) else medidas.w(48.dp)),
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
    if (obra.tipo == "archivo") { CartelDeArchivo(obra, onClic, onFoco); return }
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
    val app = LocalApp.current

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
    Enfocable(obra.titulo, modifier = Modifier.width(medidas.anchoCartel).then(if (LocalAsoma.current) Modifier.alAsomar() else Modifier), cs = 10.dp, onFoco = onFoco,
        onLargo = onLargo ?: { menuDelCartel(app, obra) },
        onClic = onClic) {
        Box {
            // Without any poster, a flat box keeps the poster's space.
            if (cartel != null) AsyncImage(model = ImagenApp.url(cartel, tamano = "w342"), colorFilter = filtro, contentDescription = titulo, contentScale = ContentScale.Crop, modifier = Modifier.matchParentSize())
            else Box(Modifier.matchParentSize().background(colorResource(R.color.ps_raised)))
            // Título abajo, sobre un degradado.
            val velo = Brush.verticalGradient(listOf(Color.Transparent, colorResource(R.color.ps_mango), colorResource(R.color.ps_chanchito)), startY = 60f)
            // The 100 dp top padding gives the gradient room to fade from transparent before the
            // text starts.
            Column(Modifier.align(Alignment.BottomStart).background(velo).padding(start = 10.dp, end = 10.dp, top = 100.dp, bottom = 8.dp)) {
                Text(titulo, color = Color.White, fontSize = 16.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, style = TextStyle(shadow = Shadow(Color.Black, blurRadius = 6f)))
                // Without a year, no second line is drawn.
                if (obra.anyo != null) Text(obra.anyo, color = colorResource(R.color.ps_piedra), fontSize = 12.sp, style = TextStyle(shadow = Shadow(Color.Black, blurRadius = 6f)))
            }
            // Barra de progreso al pie del cartel.
            if (porcentaje != null) Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp).height(3.dp).clip(FormaApp.chico).background(Color.White.copy(0.22f))) { Box(Modifier.fillMaxHeight().fillMaxWidth(porcentaje.coerceIn(0f, 1f)).background(colorResource(R.color.ps_crema))) }
        }
    }
}
