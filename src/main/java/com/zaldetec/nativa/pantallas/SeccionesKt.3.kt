package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zaldetec.nativa.R
import com.zaldetec.nativa.addons.Disponibles
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Parental
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.ui.FormaApp
import com.zaldetec.nativa.ui.ImagenApp
import com.zaldetec.nativa.ui.LocalApp
import com.zaldetec.nativa.ui.LocalAsoma
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.alAsomar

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
