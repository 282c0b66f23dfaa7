package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BookmarkAdd
import androidx.compose.material.icons.rounded.BookmarkRemove
import androidx.compose.material.icons.rounded.DoneAll
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.List
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.RemoveCircleOutline
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material.icons.rounded.TravelExplore
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.Disponibles
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Avance
import com.zaldetec.nativa.datos.Biblioteca
import com.zaldetec.nativa.datos.Guardado
import com.zaldetec.nativa.datos.Progreso
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Etiqueta
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Vista
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private val DIA = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
/**
 * Matches keys built by claveCap, such as "tv/1399:2x5", giving the id, season and episode. The id
 * may be negative.
 */
private val CLAVE_DE_CAPITULO = Regex("tv/(-?\\d+):(\\d+)x(\\d+)")

/** Marca de una tarjeta: "Visto" si ya se vio, o una barrita con los minutos que quedan si va empezada. */
@Composable
fun MarcaDeVisto(clave: String, buscarSerie: (String) -> SerieSegun?) {
    Progreso.version  // se recalcula al cambiar el progreso
    val m = CLAVE_DE_CAPITULO.matchEntire(clave)
    // For an episode key, whether it is watched comes from capVisto and the series rules, not from
    // its own record. So "Visto" can show even when Progreso has nothing stored under this key.
    if (m != null && capVisto(m.groupValues[1], m.groupValues[2].toInt(), m.groupValues[3].toInt(), buscarSerie(m.groupValues[1]))) {
        Etiqueta("Visto", Piel.VERDE, Color(0x1A34D399), Icons.Rounded.Visibility); return
    }
    val a = Progreso.de(clave) ?: return
    if (m == null && a.visto) { Etiqueta("Visto", Piel.VERDE, Color(0x1A34D399), Icons.Rounded.Visibility); return }
    // A watched episode that capVisto rejected shows no mark at all rather than a progress bar.
    if (a.visto) return
    // Positions of 30 or less show nothing, and dur <= 0 would make the fraction divide by zero.
    if (a.pos <= 30 || a.dur <= 0) return
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier
            .width(120.dp)
            .height(4.dp)
            .background(Color(0x33FFFFFF), RoundedCornerShape(2.dp))) {
            // The fill is clamped so a barely started item still shows a sliver (2%), and a
            // position past the duration never overflows the track.
            Box(Modifier
                .fillMaxWidth((a.pos / a.dur).toFloat().coerceIn(0.02f, 1f))
                .height(4.dp)
                .background(Piel.ROSA, RoundedCornerShape(2.dp)))
        }
        val min = a.dur - a.pos
        // For example, dur 2700 and pos 1500 leave 1200, so "quedan 20 min". Under a minute left,
        // or a position past the end, still shows 1.
        val dejan = max(1, (min / 60).toInt())
        Texto("quedan ${dejan} min", 11f, Piel.TENUE)
    }
}

/** La misma marca, buscando la serie de cada capítulo por su id de TMDB. */
@Composable
fun MarcaDeVisto(clave: String) {
    MarcaDeVisto(clave, remember { { ese: String -> SerieSegun.de(ese) } })
}

/** ¿Algún capítulo de la serie está marcado como visto? */
fun algoVisto(tmdb: String): Boolean =
    Progreso.todo().any { (clave, a) -> clave.startsWith("tv/$tmdb:") && a.visto }

/** Los capítulos de una serie, como pares temporada a capítulo (sin la temporada 0). */
internal suspend fun capitulosDe(tmdb: String): List<Pair<Int, Int>> {
    listaDeSeries.capitulos(tmdb)?.let { return it.first }
    // A cached ficha is used only if it already has "seasons"; otherwise it is fetched.
    val bruta = Tmdb.ficha("tv/$tmdb")?.takeIf { it.has("seasons") }
        ?: Tmdb.traer("tv/$tmdb")
        ?: return emptyList()
    // Checked again after the suspending fetch, so a list that appeared meanwhile wins over the
    // raw season counts.
    listaDeSeries.capitulos(tmdb)?.let { return it.first }
    val temps = bruta.optJSONArray("seasons") ?: return emptyList()
    // Season 0 is dropped, and each season is assumed to number its episodes 1..episode_count. A
    // season 2 with 3 episodes gives (2,1), (2,2), (2,3); a count of 0 adds nothing.
    return (0 until temps.length()).map { temps.getJSONObject(it) }
        .filter { it.optInt("season_number") > 0 }
        .flatMap { t -> (1..t.optInt("episode_count")).map { t.optInt("season_number") to it } }
}

private fun claveCap(tmdb: String, temp: Int, ep: Int) = "tv/$tmdb:${temp}x$ep"

/** ¿Está visto el capítulo? Por su propia entrada o, según las reglas de la serie, por lo visto con otra numeración. */
fun capVisto(tmdb: String, temporada: Int, episodio: Int, segun: SerieSegun?): Boolean =
    Progreso.estaVisto(claveCap(tmdb, temporada, episodio)) || segun?.visto(temporada, episodio) == true

/** El capítulo que toca tras el visto ([temporada], [episodio]) y que ya ha salido; null si no queda. */
fun siguienteDeLaSerie(
    tmdb: String, temporada: Int, episodio: Int, clave: String, segun: SerieSegun?,
    cargados: List<Pair<Int, Int>>, futuros: Futuros,
): Pair<Int, Int>? {
    val (proveedor, orden) = Progreso.proveedorDe(clave)
    val siguiente = segun?.siguienteTras(temporada, episodio, proveedor, orden) { t, e ->
        Pair(t, e) in cargados || capVisto(tmdb, t, e, segun)
    } ?: return null
    return siguiente.takeUnless { futuros.futuro(it.first, it.second) }
}

/** Desmarca capítulos: los indicados o, con `null`, todos los de la serie; también olvida su posición. */
fun desmarcarCaps(tmdb: String, caps: List<Pair<Int, Int>>?) {
    val claves = caps?.map { claveCap(tmdb, it.first, it.second) }
        ?: Progreso.todo().map { it.first }.filter { it.startsWith("tv/$tmdb:") }
    claves.forEach { Progreso.desmarcar(it) }
    val directas = claves.toHashSet()
    // The predicate covers the same keys as above: every key under the series prefix when caps is
    // null, otherwise only the exact episode keys.
    Progreso.olvidarPosicion { if (caps == null) it.startsWith("tv/$tmdb:") else it in directas }
}

/** ¿Está vista? Una película por su clave; una serie, si tiene algún capítulo visto. */
internal fun estaVista(o: Obra): Boolean {
    Progreso.version  // se recalcula en vivo
    // Unlike vistaEntera, a series counts here as soon as any single episode is watched.
    return if (o.tipo == "pelicula") Progreso.estaVisto(o.clave) else algoVisto(o.tmdb)
}

/** Guarda en la biblioteca o quita, y lo avisa. */
internal fun guardarOQuitar(app: App, o: Obra) {
    // The timestamp is in seconds.
    val g = Guardado(o.clave, o.tipo, o.tmdb, o.titulo, o.cartel, System.currentTimeMillis() / 1000)
    val dijo = if (Biblioteca.cambiar(g)) "Guardado en tu biblioteca: " else "Quitado de tu biblioteca: "
    app.avisar("$dijo${o.titulo}")
}

/** La fecha de hoy, como "yyyy-MM-dd". */
internal fun hoyIso(): String = synchronized(DIA) { DIA.format(Date()) }

/** Marca como vistos los capítulos indicados. */
internal fun marcarCaps(tmdb: String, titulo: String, caps: List<Pair<Int, Int>>) {
    for ((t, e) in caps) Progreso.visto(QueVer("serie", tmdb, titulo, t, e))
}

/** Marca una película vista o sin ver y lo avisa. */
internal fun marcarPelicula(app: App, o: Obra, vista: Boolean) {
    val q = QueVer("pelicula", o.tmdb, o.titulo)
    if (vista) Progreso.visto(q) else Progreso.desmarcar(q.clave)
    app.avisar("${o.titulo}: ${if (vista) "vista" else "sin ver"}")
}

/** Marca la serie entera vista o sin ver y lo avisa. */
internal fun marcarSerie(app: App, tmdb: String, titulo: String, vista: Boolean) {
    app.nav.alcance.launch {
        if (!vista) {
            desmarcarCaps(tmdb, null)
            app.avisar("$titulo: toda sin ver")
        } else {
            // If the series cannot be fetched this is empty, and the notice reports 0 episodes.
            val caps = capitulosDe(tmdb)
            marcarCaps(tmdb, titulo, caps)
            Progreso.quitarSerie(tmdb)
            app.avisar("$titulo: ${if (caps.size == 1) "1 capítulo visto" else "${caps.size} capítulos vistos"}")
        }
    }
}

/** Marca una temporada vista o sin ver y lo avisa. */
internal fun marcarTemporada(app: App, tmdb: String, titulo: String, t: Int, vista: Boolean) {
    app.nav.alcance.launch {
        val caps = capitulosDe(tmdb).filter { it.first == t }
        if (vista) marcarCaps(tmdb, titulo, caps) else desmarcarCaps(tmdb, caps)
        app.avisar("$titulo: Temporada $t, ${if (vista) "vista" else "sin ver"}")
    }
}

/** Menú de opciones de un capítulo. */
fun menuDelCapitulo(app: App, tmdb: String, titulo: String, temporada: Int, episodio: Int, temporadas: Int) {
    val cap = "${temporada}x${"%02d".format(episodio)}"
    val enPunto = QueVer("serie", tmdb, titulo, temporada, episodio)
    val segun = SerieSegun.de(tmdb)
    val vistoEntero = capVisto(tmdb, temporada, episodio, segun)
    val opciones = mutableListOf<App.Opcion>()
    opciones += if (vistoEntero) App.Opcion("Desmarcar como visto", Icons.Rounded.VisibilityOff) {
        Progreso.desmarcar(enPunto.clave); app.avisar("$cap: sin ver") }
        else App.Opcion("Marcar como visto", Icons.Rounded.Visibility) {
        Progreso.visto(enPunto); app.avisar("$titulo · $cap: visto") }
    if (temporada > 0) opciones += App.Opcion("Marcar como vistos hasta el $cap", Icons.Rounded.DoneAll) {
        app.nav.alcance.launch {
            // This covers every earlier season plus this season up to episodio. For 2x03 that is
            // all of season 1 and 2x1..2x3. Season 0 is never included, because capitulosDe leaves
            // it out.
            val caps = capitulosDe(tmdb).filter { it.first < temporada || (it.first == temporada && it.second <= episodio) }
            marcarCaps(tmdb, titulo, caps)
            app.avisar("$titulo: ${caps.size} capítulos vistos")
        }
    }
    if (!temporadaVista(tmdb, temporada, temporadas)) opciones += App.Opcion("Marcar como vista: Temporada $temporada", Icons.Rounded.DoneAll) {
        marcarTemporada(app, tmdb, titulo, temporada, true)
    }
    // Los capítulos de la temporada según la serie, o del 1 al total si no se conocen
    val todos = (segun?.en?.lista
        ?.filter { it.first == temporada }?.map { it.second }?.takeIf { it.isNotEmpty() }
        ?: (1..max(1, temporadas)).toList())
    // Without a list for the season, episodes 1..temporadas are checked, at least 1.
    if (todos.any { capVisto(tmdb, temporada, it, segun) }) {
        opciones += App.Opcion("Desmarcar: Temporada $temporada", Icons.Rounded.VisibilityOff) {
            marcarTemporada(app, tmdb, titulo, temporada, false)
        }
    }
    // Offered only for a partial position on an episode not yet watched.
    if (Progreso.de(enPunto.clave)?.takeIf { !it.visto && it.pos > 0 } != null) {
        opciones += App.Opcion("Borrar progreso", Icons.Rounded.RestartAlt) {
            Progreso.borrarPosicion(listOf(enPunto.clave)); app.avisar("$cap: progreso borrado")
        }
    }
    if (hayEnlaces("serie")) {
        opciones += App.Opcion("Elegir enlace", Icons.Rounded.List) { ver(app, enPunto, true) }
    }
    app.menu("${titulo} · $cap", opciones)
}

/** Menú de una tarjeta de catálogo (el póster). */
internal fun menuDelCartel(app: App, o: Obra, seguirClave: String? = null, vereste: QueVer? = null, extras: List<App.Opcion> = emptyList()) {
    val opciones = buildList {
        addAll(extras)
        add(App.Opcion("Ver la ficha", Icons.Rounded.Info) { app.ir(Vista.Ficha(o.tipo, o.tmdb)) })
        add(App.Opcion("Tráiler", Icons.Rounded.Movie) {
            app.nav.alcance.launch { trailerDelCartel(o, app) }
        })
        val conEnlaces = hayEnlaces(o.tipo)
        if (conEnlaces) add(App.Opcion("Elegir enlace", Icons.Rounded.List) {
            ver(app, vereste ?: queVerDe(o.tipo, o.tmdb, o.titulo, null).first, true)
        })
        if (conEnlaces) {
            if (o.tipo == "pelicula") {
                // No record means not watched.
                val vista = Progreso.de(o.clave)?.visto ?: false
                add(if (vista) App.Opcion("Desmarcar como vista", Icons.Rounded.VisibilityOff) { marcarPelicula(app, o, false) }
                    else App.Opcion("Marcar como vista", Icons.Rounded.Visibility) { marcarPelicula(app, o, true) })
            } else {
                add(App.Opcion("Marcar toda la serie como vista", Icons.Rounded.DoneAll) { marcarSerie(app, o.tmdb, o.titulo, true) })
                // Marking the whole series is always offered; unmarking only when some episode is
                // watched.
                if (algoVisto(o.tmdb)) add(App.Opcion("Desmarcar toda la serie", Icons.Rounded.VisibilityOff) { marcarSerie(app, o.tmdb, o.titulo, false) })
            }
        }
        if (conBotonDeComprobar(o.tipo, o.tmdb)) add(App.Opcion("Comprobar disponibilidad", Icons.Rounded.TravelExplore) {
            Disponibles.pedir(o, true)
            app.avisar("Comprobando la disponibilidad de ${o.titulo}…")
            app.nav.alcance.launch { disponibleDelCartel(o, app) }
        })
        val empezados = Progreso.empezadosDe(o.tipo, o.tmdb)
        if (empezados.isNotEmpty()) add(App.Opcion("Borrar progreso", Icons.Rounded.RestartAlt) {
            Progreso.borrarPosicion(empezados)
            app.avisar("Progreso borrado: ${o.titulo}")
        })
        if (seguirClave != null) add(App.Opcion("Quitar de Seguir viendo", Icons.Rounded.RemoveCircleOutline) { Progreso.quitar(seguirClave); app.avisar("Quitado de Seguir viendo: ${o.titulo}") })
        add(if (Biblioteca.esta(o.clave)) App.Opcion("Quitar de mi biblioteca", Icons.Rounded.BookmarkRemove) { guardarOQuitar(app, o) }
            else App.Opcion("Guardar en mi biblioteca", Icons.Rounded.BookmarkAdd) { guardarOQuitar(app, o) })
        Catalogos.favoritas()?.let { fav ->
            val ya = o.clave in fav.manual
            add(App.Opcion(if (ya) "Quitar de Favoritas" else "Añadir a Favoritas",
                if (ya) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder) {
                val dijo = if (Catalogos.alternarEnColeccion(fav.id, o.clave)) "Añadido a Favoritas: " else "Quitado de Favoritas: "
                app.avisar("$dijo${o.titulo}")
            })
        }
    }
    app.menu(o.titulo, opciones)
}

/** ¿Está la serie vista entera? Hace falta algún capítulo visto (la temporada 0 no cuenta), que las reglas la den por entera y que no quede un siguiente capítulo tras el último visto. */
fun serieVistaEntera(
    tmdb: String,
    vivas: List<Pair<String, Avance>>,
    titulo: String,
    temporada: (Int) -> JSONArray? = { Futuros.temporada(tmdb, it) },
    ficha: JSONObject? = Futuros.ficha(tmdb),
): Boolean {
    if (vivas.isEmpty()) return false
    // Episodes of season 0 ("tv/<id>:0x...") never count as watched here.
    val hayVistos = vivas.any { it.second.visto && !it.first.startsWith("tv/$tmdb:0x") }
    if (!hayVistos) return false
    val segun = SerieSegun.de(tmdb, vivas)
    val lista = Futuros.listaDe(segun, ficha) ?: return false
    val futuros = Futuros(lista, temporada, ficha, titulo)
    if (!ReglasVistaEntera.entera(futuros.cuentan) { t, e -> capVisto(tmdb, t, e, segun) }) return false
    val primero = ReglasSeguir.ordenar(vivas) { it.cuando }.firstOrNull()
    if (primero != null) {
        val (clave, av) = primero
        if (av.visto) {
            val cap = ReglasSeguir.capDe(clave)
            if (cap != null) {
                val cargados = vivas.mapNotNull { v -> if (v.second.visto) ReglasSeguir.capDe(v.first) else null }
                // If the first entry in ReglasSeguir order is a watched episode that still has a
                // next one, the series is not whole even when the rules said so.
                if (siguienteDeLaSerie(tmdb, cap.first, cap.second, clave, segun, cargados, futuros) != null) return false
            }
        }
    }
    return true
}

/** ¿Está vista la temporada entera? Sin capítulos conocidos (total 0 o menos) no lo está. */
fun temporadaVista(tmdb: String, t: Int, temporadas: Int, segun: SerieSegun?): Boolean {
    // With temporadas at 0 or less, the fallback range 1..temporadas is empty and all() would
    // return true, so this guard is what makes "no known episodes" mean not watched. It also wins
    // when segun does list episodes for the season.
    val caps = segun?.en?.lista?.filter { it.first == t }?.map { it.second }
        ?.takeIf { it.isNotEmpty() } ?: (1..temporadas).toList()
    if (temporadas <= 0) return false
    return caps.all { capVisto(tmdb, t, it, segun) }
}

fun temporadaVista(tmdb: String, t: Int, temporadas: Int): Boolean {
    Progreso.version  // se recalcula en vivo
    return temporadaVista(tmdb, t, temporadas, SerieSegun.de(tmdb))
}

/** ¿Está vista entera? Una película por su clave; una serie, según SeriesVistas. */
fun vistaEntera(o: Obra): Boolean {
    Progreso.version  // se recalcula en vivo
    return if (o.tipo == "pelicula") Progreso.estaVisto(o.clave) else SeriesVistas.de(o.tmdb)
}

/** Como [vistaEntera], pero trae antes la ficha de la serie si aún no tiene sus temporadas. */
suspend fun vistaEnteraTrayendo(o: Obra): Boolean {
    // Films, and series with nothing watched, need no ficha first.
    if (o.tipo == "pelicula" || !SeriesVistas.algoVisto(o.tmdb)) return vistaEntera(o)
    val antes = Tmdb.ficha(o.clave)
    if (antes != null && antes.has("seasons")) return vistaEntera(o)
    val traida = Tmdb.traer(o.clave)
    // Con ficha nueva hay que volver a calcular las series vistas
    if (traida != null && traida !== antes) SeriesVistas.otraVez()
    return vistaEntera(o)
}

// === menu_del_cartel ===
private suspend fun trailerDelCartel(obra: Obra, app: App) {
    val datos = Tmdb.traer(obra.clave)
    // Missing data or a missing field gives an empty language, and the trailer is still looked up.
    val idioma = datos?.optString("original_language") ?: ""
    val trailer = Tmdb.trailer(obra.clave, idioma)
    val key = trailer
    if (key != null) abrirTrailer(app, key, obra.titulo) else app.avisar("Este título no tiene tráiler.")
}

// === menu_del_cartel ===
private suspend fun disponibleDelCartel(obra: Obra, app: App) {
    var tri = 0
    // Polls every 500 ms and returns with no notice after 60 unknown answers, about 30 seconds;
    // the first four answers never end it early.
    kotlinx.coroutines.delay(500)
    while (true) {
        val est = Disponibles.estado(obra)
        if (est == true) { app.avisar(obra.titulo + ": disponible"); return }
        if (est == false) { app.avisar(obra.titulo + ": no disponible"); return }
        // Desconocido: si tras unos intentos ya no se está preguntando, se da por imposible.
        if (tri > 3 && !Disponibles.preguntando(obra.clave)) { app.avisar(obra.titulo + ": no se ha podido saber"); return }
        tri++
        if (tri >= 60) return
        kotlinx.coroutines.delay(500)
    }
}
