package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Obra
import androidx.compose.runtime.key
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.catalogo.Logo
import com.zaldetec.nativa.catalogo.Renovar
import com.zaldetec.nativa.catalogo.Tmdb
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Etiqueta
import com.zaldetec.nativa.ui.Medidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import java.util.HashSet
import org.json.JSONArray
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import com.zaldetec.nativa.ui.Rendimiento
import com.zaldetec.nativa.ui.aEscala
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.ui.Animar
import com.zaldetec.nativa.ui.LocalEscala
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.Remove
import com.zaldetec.nativa.addons.Enlaces
import com.zaldetec.nativa.catalogo.Similares
import com.zaldetec.nativa.nav.NavFilaPartida
import com.zaldetec.nativa.ui.controlOCristal
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.desplazado
import com.zaldetec.nativa.ui.hueco
import com.zaldetec.nativa.ui.rebote
import com.zaldetec.nativa.ui.ventana
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.filled.Person
import com.zaldetec.nativa.ui.Vista
import com.zaldetec.nativa.ui.correDeLado
import com.zaldetec.nativa.ui.soloALaVista

// Loads sheet, credits, logo and trailer in parallel, then refreshes the sheet and, for series, its season counts.
internal suspend fun pantallaFichaCarga(clave: String, tipo: String, tmdb: String, f: MutableState<JSONObject?>, cred: MutableState<JSONObject?>, logo: MutableState<Logo?>, trailer: MutableState<String?>, cargado: MutableState<Boolean>) { coroutineScope { val dFicha = async { traerFicha(clave) }; val dCred = async { Tmdb.creditos(clave) }; val dLogo = async { logoFicha(dFicha, clave) }; val dTrailer = async { val fd = dFicha.await() ?: f.value; withTimeoutOrNull(1500) { Tmdb.trailer(clave, fd?.optString("original_language") ?: "") } }; val fd = dFicha.await(); val cr = dCred.await(); val lg = dLogo.await(); val tr = dTrailer.await(); f.value = fd ?: f.value; cred.value = cr; logo.value = lg; if (tr != null) trailer.value = tr }; cargado.value = true; val serverFicha = Tmdb.ficha(clave); Renovar.alAbrir(clave, serverFicha, { Tmdb.traer(clave, true) }, { f.value = it }); if (trailer.value == null) trailer.value = Tmdb.trailer(clave, f.value?.optString("original_language") ?: ""); if (tipo != "serie" || Tmdb.addonDe(clave) == null) return; Tmdb.temporadasDeTvdb(tmdb); val fresca = Tmdb.ficha(clave) ?: return; val actual = f.value; when { actual == null -> f.value = fresca; fresca.optInt("number_of_seasons") != actual.optInt("number_of_seasons") -> f.value = fresca; fresca.optInt("number_of_episodes") != actual.optInt("number_of_episodes") -> f.value = fresca; else -> Unit } }


// Episode list of one season: optional season toggle, one row per shown episode
// and a control to show more episodes when not all of them are listed yet.
@Composable
internal fun ColumnScope.CapitulosLista(
    temporada: Int,
    serieId: String,
    capitulos: JSONArray,
    segun: SerieSegun?,
    titulo: String,
    mostrados: MutableIntState,
    app: App,
    medidas: Medidas,
    vistos: HashSet<Int>
) {
    // The season toggle appears only when series links exist and the season number is above zero,
    // so season 0 never gets one.
    if (hayEnlaces("serie") && temporada > 0) {
        val vista = temporadaVista(serieId, temporada, capitulos.length(), segun)
        NavFila(clave = "temporada") {
            BotonTemporada(vista, app, serieId, titulo, temporada)
        }
    }
    // Capping at the array length keeps getJSONObject in range when the shown count exceeds the
    // episodes available.
    for (n in 0 until minOf(capitulosMostrados(mostrados), capitulos.length())) {
        val capitulo: JSONObject = capitulos.getJSONObject(n)
        // Builds the row key from season and zero-padded episode number, e.g. season 2, episode 5
        // gives "2x05". It doubles as the focus key and the label prefix.
        val clave = "${temporada}x" + String.format("%02d", capitulo.optInt("episode_number"))
        val disponible = hayEnlaces("serie")
        val queVer = QueVer("serie", serieId, titulo, temporada, capitulo.optInt("episode_number"))
        Row(
            modifier = (if (disponible) Modifier else Modifier.alpha(0.65f)).padding(top = 4.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top
        ) {
            Enfocable(
                clave,
                radio = 8.dp,
                enfocable = disponible,
                alPulsar = { ver(app, queVer) },
                alMenu = {
                    menuDelCapitulo(app, serieId, titulo, temporada, capitulo.optInt("episode_number"), capitulos.length())
                }
            ) { enfocado ->
                capituloImagen(medidas, disponible, serieId, temporada, capitulo, segun, vistos, clave, this, enfocado)
            }
            // The text column repeats the box's click and long-press actions without a ripple, so
            // touching the text behaves like the box. It is disabled under the same condition.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .combinedClickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = disponible,
                        onLongClick = {
                            menuDelCapitulo(app, serieId, titulo, temporada, capitulo.optInt("episode_number"), capitulos.length())
                        },
                        onClick = { ver(app, queVer) }
                    ),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                val nombre = capitulo.optString("name")
                Texto(
                    if (nombre.length > 0) "$clave \u00b7 $nombre" else clave,
                    15f,
                    Piel.TENUE,
                    FontWeight.Bold,
                    lineas = 2
                )
                // A missing or zero runtime is left out. 42 gives "42 min", joined to the date
                // with a middle dot.
                val duracion = capitulo.optInt("runtime").takeIf { it > 0 }?.let { "$it min" }
                val datos = arrayOf(duracion, fechaLarga(capitulo.optString("air_date")))
                    .filterNotNull()
                    .joinToString(" \u00b7 ")
                // When neither runtime nor date is present the joined string is empty and no line
                // is drawn.
                if (datos.length > 0) {
                    Texto(datos, 12f, Piel.TENUE)
                }
                if (!disponible) {
                    Etiqueta("No lo tienes", Piel.TENUE, Color(0x11FFFFFF), Icons.Filled.VisibilityOff)
                } else {
                    MarcaDeVisto(queVer.clave) { segun?.refrescar() }
                }
                // The synopsis is hidden only for available, unwatched episodes while the setting
                // is on. Otherwise a non-blank overview is shown.
                if (disponible && Ajustes.si("ocultar_spoilers") &&
                    !capVisto(serieId, temporada, capitulo.optInt("episode_number"), segun)
                ) {
                    Texto("Sinopsis oculta (Sin Spoilers).", 12f, Piel.TENUE, cursiva = true)
                } else {
                    capitulo.optString("overview").takeIf { !it.isBlank() }?.let { sinopsis ->
                        Texto(
                            sinopsis,
                            13f,
                            if (disponible) Color(0xCCFFFFFF) else Piel.TENUE,
                            lineas = 3
                        )
                    }
                }
            }
        }
    }
    // Shown only while some episodes remain unlisted. When the shown count equals or exceeds the
    // length, the control is dropped.
    if (capitulos.length() > capitulosMostrados(mostrados)) {
        Enfocable(
            "Ver m\u00e1s cap\u00edtulos",
            radio = 10.dp,
            alPulsar = { verMas(capitulos, app, mostrados, temporada) }
        ) { enfocado ->
            botonVerMas(capitulos, mostrados, this, enfocado)
        }
    }
}

/** Cuántos capítulos de la temporada se enseñan. */
private fun capitulosMostrados(mostrados: MutableIntState): Int = mostrados.intValue

/** Las imágenes de lo que no se tiene van en gris. */
private val GRIS = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) })

@Composable
private fun RowScope.BotonTemporada(vista: Boolean, app: App, serieId: String, titulo: String, temporada: Int) {
    // Label and icon follow the current state. The click passes the opposite state, so each press
    // toggles the season.
    Boton(
        if (vista) "Desmarcar la temporada" else "Marcar la temporada como vista",
        { marcarTemporada(app, serieId, titulo, temporada, !vista) },
        if (vista) Icons.Filled.VisibilityOff else Icons.Filled.DoneAll,
        Estilo.CONTORNO,
        "Bot\u00f3n de la temporada"
    )
}


@Composable
private fun capituloImagen(
    m: Medidas,
    disponible: Boolean,
    id: String,
    sNum: Int,
    c: JSONObject,
    segun: SerieSegun?,
    vistos: HashSet<Int>,
    tag: String,
    scope: BoxScope,
    enfocado: Boolean,
) {
    Box(Modifier.size(m.anchoCapitulo.dp, m.altoCapitulo.dp).clip(RoundedCornerShape(8.dp)).background(Piel.TARJETA), contentAlignment = Alignment.Center) {
        // Spoilers are hidden only for available episodes, when the "ocultar_spoilers" setting is
        // on and the episode is not yet watched.
        val spoilThis = disponible && Ajustes.si("ocultar_spoilers") && !capVisto(id, sNum, c.optInt("episode_number"), segun)
        // An empty still_path leaves just the card background.
        val s = c.optString("still_path").takeIf { it.isNotEmpty() }
        if (s != null) {
            AsyncImage(
                Tmdb.imagen(s, "w300"), null,
                Modifier.fillMaxSize().let { if (spoilThis && !Rendimiento.ligero) it.blur(16.dp) else it },
                contentScale = ContentScale.Crop,
                colorFilter = if (disponible) null else GRIS,
            )
        }
        // In light-performance mode the image is not blurred, so this overlay is made much denser
        // to hide the still instead.
        if (spoilThis) Box(
            Modifier.fillMaxSize().background(if (Rendimiento.ligero) Color(0xF0141414) else Color(0x22000000))
        )
        Box(
            Modifier.align(Alignment.TopStart).padding(6.dp).background(Color(0xAA000000), RoundedCornerShape(6.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp),
        ) { Texto(tag, 11f, Piel.TEXTO, FontWeight.ExtraBold) }
        // The play badge marks available episodes whose number is in vistos.
        if (disponible && vistos.contains(c.optInt("episode_number"))) {
            Icon(
                Icons.Filled.PlayCircle, null,
                Modifier.size(40f.aEscala()),
                tint = Color(0xDDFFFFFF),
            )
        }
    }
}

private fun menuCapitulo(
    app: App,
    id: String,
    nombre: String,
    sNum: Int,
    c: JSONObject,
    arr: JSONArray,
) = menuDelCapitulo(app, id, nombre, sNum, c.optInt("episode_number"), arr.length())

private fun verCapitulo(app: App, ver: QueVer) = ver(app, ver)
private fun segunDe(segun: SerieSegun?, id: String): SerieSegun? = segun

private fun verMas(arr: JSONArray, app: App, cap: MutableIntState, sNum: Int) {
    // Remember the episode at index cap, the first one the next batch reveals, before the list
    // grows. For season 2, episode 7 this gives "2x07", which is used to restore focus. It is null
    // when cap is past the end of the array.
    val sigViejo = arr.optJSONObject(cap.intValue)
    val navViejo = sigViejo
        ?.let { "${sNum}x${"%02d".format(it.optInt("episode_number"))}" }
    // Each press reveals 30 more episodes.
    cap.intValue += 30
    enfocarTrasVerMas(app, navViejo, "Ver más capítulos")
}

@Composable
private fun botonVerMas(arr: JSONArray, cap: MutableIntState, scope: BoxScope, enfocado: Boolean) {
    Row(
        modifier = Modifier
            .background(
                Piel.TARJETA,
                RoundedCornerShape(10.dp),
            )
            .border(
                1.dp,
                Piel.BORDE,
                RoundedCornerShape(10.dp),
            )
            .padding(horizontal = 22.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Add, null, Modifier.size(22f.aEscala()), tint = Piel.TEXTO)
        // The remaining count is the total minus the shown count. For example, 45 episodes with 30
        // shown reads "quedan 15".
        Texto("Ver más capítulos · quedan ${arr.length() - cap.intValue}", 14f, Piel.TEXTO, FontWeight.Bold)
    }
}


/**
 * Equipo de la ficha: "Creación" más cada oficio de [OFICIOS], sin repetir, con las
 * personas que tenga cada uno. Los oficios sin personas no se muestran; si no queda
 * ninguno, no se pinta nada. La lista se abre y se cierra con el botón "Equipo +".
 */
@Composable
internal fun Equipo(app: App, ficha: JSONObject, mostrar: Boolean, margen: Float) {
    val escala = LocalEscala.current

    // Removing duplicates through a set keeps the first-seen order, so "Creación" always comes
    // first and a repeated role name appears only once.
    val oficios = (listOf("Creación") + OFICIOS.map { it.second }).toMutableSet().toList()

    // Roles with an empty list are dropped. Each remaining role is paired with its people.
    val bloques = oficios.mapNotNull { oficio ->
        val lista = personas(ficha, oficio, mostrar).takeIf { it.isNotEmpty() }
        if (lista != null) oficio to lista else null
    }

    if (bloques.isEmpty()) return   // sin créditos, nada que mostrar

    var abierto by remember { mutableStateOf(false) }

    NavColumna(
        modifier = Modifier.padding(margen.dp, 18.dp, margen.dp, 18.dp),
        clave = "equipo",
        recordarFoco = true,
        espacio = 14.dp,
        content = {
            NavFila(clave = "equipo cabeza") {
                // El botón de la cabecera: al pulsarlo, invierte si la lista está abierta.
                Enfocable(
                    "Equipo +",
                    radio = ((32f * escala + 4) / 2).dp,
                    onClick = { abierto = !abierto },
                ) {
                    Texto(if (abierto) "Equipo −" else "Equipo +", 14f * escala, Piel.TEXTO, FontWeight.Bold)
                }
            }
            // Abierta, se ve cada oficio con sus personas.
            if (abierto) {
                NavColumna(clave = "equipo abierto", espacio = 12.dp) {
                    bloques.forEach { (oficio, gente) ->
                        Texto(oficio, 13f * escala, Piel.TENUE)
                        Texto(gente.joinToString(" · ") { it.nombre }, 14f * escala, Piel.TEXTO)
                    }
                }
            }
        }
    )
}

/** Oficios del equipo; el segundo valor de cada par es el nombre que se busca en la ficha. */
private lateinit var OFICIOS: List<Pair<String, String>>

/** Un dato clave: su etiqueta pequeña y debajo su valor, más bien fuerte. */
@Composable
internal fun Cifra(
    etiqueta: String,
    valor: String,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Texto(etiqueta, tamaño = 11f, color = Piel.TENUE)
        Texto(valor, 16f, Piel.TEXTO, FontWeight.Bold)
    }
}

/**
 * Cartel de la ficha que cambia con [cartel]. El nuevo se pinta encima del que ya se ve,
 * girando y aclarándose hasta quedar en su sitio; cuando termina pasa a ser el de abajo.
 * Con las animaciones apagadas se cambia al momento.
 */
@Composable
private fun CartelQueCambia(
    cartel: String,
    filtro: ColorFilter?,
) {
    var shown by remember { mutableStateOf(cartel) }            // cartel que se ve
    var saliente by remember { mutableStateOf<String?>(null) }  // cartel que entra encima
    val rot = remember { Animatable(0f) }    // avance de la entrada, de 0 a 1
    val alcance = rememberCoroutineScope()

    LaunchedEffect(cartel) {
        // If the poster goes back to the one already shown while another is still entering, the
        // pending layer is dropped.
        if (cartel == shown) { saliente = null; return@LaunchedEffect } // ya es el que se ve
        if (!Animar.activas) {                // sin animaciones: cambio directo
            shown = cartel; saliente = null; return@LaunchedEffect
        }
        // Resetting to 0 before showing the layer makes the incoming poster start fully
        // transparent, not at the 1 left by the previous transition.
        rot.snapTo(0f)                        // la entrada empieza de cero
        saliente = cartel
    }

    AsyncImage(
        model = shown,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
        colorFilter = filtro,
    )

    saliente?.let { cuerpo ->
        val dens = LocalDensity.current.density
        // Drawn after the base image so it sits on top. The entrance only starts once the image
        // has loaded. Only after it reaches 1 does it become the base and the layer is removed.
        // Until then, shown keeps the previous poster.
        AsyncImage(
            model = cuerpo,
            contentDescription = null,
            modifier = Modifier.fillMaxSize().graphicsLayer {
                // With p going from 0 to 1, alpha goes 0→1, scale goes 0.9→1 and rotationY goes
                // -28°→0. At p = 0.5 this gives alpha 0.5, scale 0.95 and -14°.
                val p = rot.value
                alpha = p
                scaleX = 0.9f + 0.1f * p
                scaleY = scaleX
                rotationY = -28f * (1f - p)
                // cameraDistance is in pixels, so it is multiplied by density to keep the same
                // perspective at any screen density.
                cameraDistance = 14f * dens
            },
            onSuccess = {                           // cargado el nuevo, empieza la entrada
                alcance.launch { rot.animateTo(1f); shown = cuerpo; saliente = null }
            },
            colorFilter = filtro,
        )
    }
}


// Header of the crew section: title plus a round button that expands or collapses it
@Composable
private fun EquipoIcono(f: Float, open: MutableState<Boolean>, scope: BoxScope, m: Boolean) {
    Row(Modifier.padding(12.dp, 2.dp, 2.dp, 2.dp), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
        Texto("Equipo", 20f, Piel.TEXTO, FontWeight.Bold)
        Box(
            Modifier.size((32f * f).dp)
                .controlOCristal(CircleShape, Color(0x22FFFFFF)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                if (open.value) Icons.Default.Remove else Icons.Default.Add,
                null,
                Modifier.size(aEscala(20f)),
                tint = Piel.TEXTO
            )
        }
    }
}

// One row per job: the job name in a fixed-width column, followed by the people who held it
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun EquipoPares(list: List<Pair<String, List<Gente>>>, f: Float, app: App, scope: ColumnScope) {
    list.forEach { (oficio, personas) ->
        Row(Modifier, Arrangement.Start, Alignment.Top) {
            // Fixed width, so every job's people start at the same offset across rows.
            Box(Modifier.width((170f * f).dp).padding(top = 12.dp), contentAlignment = Alignment.TopStart) {
                Texto(oficio, 13f, Piel.TENUE)
            }
            NavFilaPartida(null, "oficio $oficio", 8, 0f, null) {
                FlowRow { EquipoPersonas(personas, app, this) }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun EquipoPersonas(list: List<Gente>, app: App, scope: FlowRowScope) {
    // Keeps list order. An empty list leaves the row blank.
    list.forEach { PersonaPequena(app, it) }
}

@Composable
internal fun EstadoDeEnlaces(vivo: Enlaces.EnVivo) {
    // Progress while links load, or the collected failures once loading finished with no links
    val texto = when {
        // With links already found, progress text shows only while some are still being probed,
        // and never when carga is null.
        vivo.enlaces.isNotEmpty() -> if (vivo.probando > 0) vivo.carga else null
        // Still loading with no links yet: falls back to a fixed message when carga is null.
        !vivo.completa -> vivo.carga ?: "Mirando los addons..."
        else -> vivo.fallos.joinToString(" · ") { "${it.first}: ${it.second}" }
            .ifEmpty { "No hay enlaces de esta película." }
    }
    if (texto != null) {
        // Red marks only the final state with no links at all, whether listing failures or the
        // empty message. Progress stays muted.
        Texto(texto, 13f, if (vivo.completa && vivo.enlaces.isEmpty()) Piel.ROJO else Piel.TENUE, maxLines = 2)
    }
}

@Composable
internal fun FilaSimilares(app: App, tipo: String, f: Float) {
    // Keyed on tipo, so a new tipo resets to null and the previous list is not shown while the
    // next one loads.
    val lista = remember(tipo) { mutableStateOf<List<Obra>?>(null) }
    // Restarts when tipo changes, cancelling the previous lookup.
    LaunchedEffect(tipo) { lista.value = Similares.de(tipo) }
    // Nothing is shown until the list arrives, nor when it comes back empty
    val items = lista.value?.ifEmpty { null } ?: return
    Column(Modifier.padding(f.dp, 18.dp, f.dp, 18.dp), Arrangement.spacedBy(10.dp), Alignment.Start) {
        Texto("Similares", 20f, Piel.TEXTO, FontWeight.Bold)
        RejillaOFila("similares", misc = "similares|$tipo") {
            SimilaresContenido(items, app)
        }
    }
}

/** Los carteles de los similares: al pulsar, su ficha; al mantener, su menú. */
@Composable
private fun SimilaresContenido(items: List<Obra>, app: App) {
    for (o in items) key(o.clave) {
        Cartel(o, onClic = { app.ir(Vista.Ficha(o.tipo, o.tmdb)) }, onLargo = { menuDelCartel(app, o) }, onFoco = {})
    }
}


// === Pantalla Ficha de una Obra ===
@Composable
fun PantallaFicha(app: App, tipo: String, id: String, detalle: String? = null) {
    // Returning here keeps the archive screen from running any of the remember or effect calls
    // below.
    if (tipo == "archivo") { PantallaArchivo(app, id); return }
    val tokens = LocalMedidas.current
    val es = LocalEscala.current
    // Anything other than "pelicula" is treated as a series. For example, "pelicula" with id "603"
    // gives "movie/603".
    val ruta = (if (tipo == "pelicula") "movie" else "tv") + "/" + id
    // La ficha en caché solo vale si trae géneros; si no, se pide de nuevo.
    val ficha = remember { mutableStateOf(Tmdb.ficha(ruta)?.takeIf { it.has("genres") }) }
    // Créditos de la ficha, si ya están en caché.
    val credits = remember { mutableStateOf(Tmdb.creditosYa(ruta)) }
    // === LOGO oficial en la ficha ===
    val fichaLogo = remember { mutableStateOf(Tmdb.logoYa(ruta)) }
    val mostrandoTitulo = remember { mutableStateOf<String?>(null) }
    val terminado = remember { mutableStateOf(false) }         // ¿ha terminado la carga?

    // Carga de la ficha; se relanza al cambiar la ruta.
    LaunchedEffect(ruta) { pantallaFichaCarga(ruta, tipo, id, ficha, credits, fichaLogo, mostrandoTitulo, terminado) }
    // Keyed on terminado, so fondoFicha runs once at start with false and again when loading
    // finishes with true.
    LaunchedEffect(terminado.value) { fondoFicha(app, terminado) }

    val datos = ficha.value
    if (datos == null) {
        // Sin ficha todavía: "Cargando…" mientras no termine la carga; si terminó sin ficha, el motivo.
        Column(
            Modifier.fillMaxSize().padding(80.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (!terminado.value) {
                CircularProgressIndicator(modifier = Modifier.size(34.dp), color = Piel.ROSA, strokeWidth = 3.dp)
                Texto("Cargando…", 14f, Piel.TENUE)
            } else {
                Texto(
                    // Si no hay clave, decir que falta.
                    if (Tmdb.clave == null)
                        "Pon tu clave de TMDB en Ajustes → Cuenta → Conexiones."
                    else "No se ha podido cargar la ficha.",
                    14f, Piel.TENUE,
                )
            }
        }
        return
    }

    // Wider screens get 16 extra. For example, a margin of 24 becomes 40.
    val margen = if (tokens.movil) tokens.margen else tokens.margen + 16f

    // Movies use "title" and series use "name". optString gives "" when the field is absent, so
    // the fallback applies.
    val tituloFicha = datos.optString("title").ifEmpty { datos.optString("name") }

    val desplazamiento = desplazado(claveScroll = "ficha")
    // Rect de la columna en coordenadas de raíz (lo escribe onGloballyPositioned).
    val move = remember { arrayOf(Rect.Zero) }
    val densidad = LocalDensity.current.density
    LaunchedEffect(app.nav.foco) { arribaDelTodo(app.nav.foco, desplazamiento, move, densidad) }
    // onGloballyPositioned sits before verticalScroll, so it reports the fixed viewport rather
    // than the scrolled content; clipBounds = true keeps only the visible part.
    val modificadorScroll = Modifier.fillMaxSize()
        .onGloballyPositioned { coordenadas -> move[0] = coordenadas.findRootCoordinates().localBoundingBoxOf(coordenadas, clipBounds = true) }
        .rebote().verticalScroll(enabled = true, state = desplazamiento)
        .ventana(estado = desplazamiento, arriba = true)
        .hueco()
    Column(modificadorScroll) {
    NavColumna(vista = "ficha") {
        PantallaFichaContenido(desplazamiento, tipo, app, id, ruta, datos, margen, detalle, credits, fichaLogo, mostrandoTitulo)
    }
    }
}


/**
 * Los actores, con foto, nombre y personaje, en una fila navegable. Sin datos.cast, ni la
 * etiqueta.
 */
@Composable
internal fun Reparto(app: App, datos: JSONObject?, esSerie: Boolean, margen: Float) {
    val m = LocalMedidas.current
    val c = LocalEscala.current
    // With no data or no "cast" array the whole section, heading included, is skipped.
    val cast = datos?.optJSONArray("cast") ?: return
    // An empty cast also draws nothing, so an empty row never shows under a bare heading.
    if (cast.length() == 0) return
    Column(
            Modifier.soloALaVista().padding(vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Box(Modifier.padding(start = margen.dp)) { Texto("Reparto", 20f, Piel.TEXTO, FontWeight.Bold) }
        Box(Modifier.fillMaxWidth().correDeLado("reparto")) {
            NavFila(
                    Modifier.padding(horizontal = margen.dp),
                    "reparto",
                    parallax = true,
                    espacio = m.sepCartel,
                    alineacion = Alignment.Top
            ) {
                // At most 40 cards are built. A cast of 55 shows its first 40 in array order.
                for (i in 0 until minOf(40, cast.length())) {
                    val p = cast.getJSONObject(i)
                    // El traje: la serie dice a qué personaje viene (con cuántos episodios); la
                    // peli, en qué personaje sale.
                    val dorsal = if (esSerie) {
                        // For a series only the first entry of "roles" is used. A missing array or
                        // entry leaves the label empty rather than null.
                        p.optJSONArray("roles")?.optJSONObject(0)?.optString("character") ?: ""
                    } else p.optString("character")
                    // Films always get 0, so the episode suffix only ever appears for series.
                    val capitulos = if (esSerie) p.optInt("total_episode_count") else 0
                    Enfocable(
                            clave = p.optString("name"),
                            modifier = Modifier.width(m.anchoTarjeta),
                            radio = 12.dp,
                            onClick = { app.ir(Vista.Persona(p.optLong("id").toString())) }
                    ) { lleno ->
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // optString returns "" for an absent or empty path. Mapping that to
                            // null makes the placeholder icon show instead of a broken image
                            // request.
                            val foto = p.optString("profile_path").ifEmpty { null }
                            Box(
                                    Modifier
                                            .size(m.anchoTarjeta, m.altoFotoTarjeta)
                                            .clip(RoundedCornerShape(12.dp))
                                            .background(Piel.TARJETA),
                                    contentAlignment = Alignment.Center
                            ) {
                                if (foto == null) {
                                    Icon(Icons.Filled.Person, null, Modifier.size(40.dp), tint = Piel.BORDE)
                                } else {
                                    AsyncImage(
                                            Tmdb.imagen(foto, "w185"),
                                            contentDescription = null,
                                            modifier = Modifier.fillMaxSize(),
                                            contentScale = ContentScale.Crop
                                    )
                                }
                            }
                            // Alturas fijas, en escala.
                            Box(Modifier.height((36f * c).dp).padding(horizontal = 5.dp)) {
                                // With a scale of 1.5 this box is 54dp tall, whatever the name's
                                // length.
                                Texto(p.optString("name"), 13f, Piel.TEXTO, FontWeight.Bold, lineas = 2)
                            }
                            Box(Modifier.height((32f * c).dp).padding(horizontal = 5.dp)) {
                                // The suffix is added only when the count is positive, giving a
                                // line like "Capitán · 12 ep."
                                Texto(
                                    if (capitulos > 0) "$dorsal · $capitulos ep." else dorsal,
                                    11f, Piel.TENUE, lineas = 2
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Con la ficha ya cargada, si no hay nada encima ni un foco que devolver, el foco va a «Reproducir». */
private suspend fun fondoFicha(app: App, terminado: MutableState<Boolean>) {
    if (!terminado.value) return
    // Dos fotogramas para que los botones ya estén puestos.
    withFrameNanos { }
    withFrameNanos { }
    if (app.nav.motor.encima || app.focoAlVolver != null) return
    app.nav.buscar("Reproducir")?.let { app.nav.enfocar(it) }
}
