package com.zaldetec.nativa.addons.app.estrenos

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.catalogo.Generos
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Ajustes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Collections

/**
 * El calendario de estrenos: sus filtros (ajuste "estrenos"), la carga de todas sus fuentes a la
 * vez, lo que va llegando ([todos]) y lo que dijo cada fuente ([dichas]).
 */
object Estrenos {

    /** Las fuentes del calendario, en el orden en que se nombran. */
    val FUENTES: List<FuenteEstrenos> = listOf(FuenteTmdb, FuenteTvmaze, FuenteSimkl, FuenteWikidata, FuentePlayMax, FuenteMotn)

    /** Los filtros del perfil (ajuste "estrenos"). */
    val filtros: FiltrosEstrenos get() = FiltrosEstrenos.de(Ajustes.get("estrenos"))

    /** Lo traído hasta ahora, sin filtrar. */
    var todos by mutableStateOf<List<Estreno>>(emptyList())
    var cargando by mutableStateOf(false)
    /** Por fuente: cuántos dio, "Nada en estas fechas." o por qué falló. */
    val dichas = mutableStateMapOf<String, String>()
    /** Fuentes que dieron títulos. */
    var usadas by mutableStateOf<Set<String>>(emptySet())

    /** Lo traído por clave de estreno; se junta aquí bajo [cerrojo]. */
    val junto = LinkedHashMap<String, Estreno>()
    val cerrojo = Mutex()
    /** Claves ya completadas (o intentadas) en esta carga. */
    val intentados: MutableSet<String> = Collections.synchronizedSet(HashSet())
    /** Claves cuya ficha ya se buscó a demanda. */
    val probados: MutableSet<String> = Collections.synchronizedSet(HashSet())
    /** Cuántas fichas se completan a la vez. */
    val completando = Semaphore(4)
    /** Cuántas búsquedas sueltas de ficha corren a la vez. */
    val buscandoSolos = Semaphore(2)

    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var carga: Job? = null
    /** Clave de caché de la última carga. */
    @Volatile private var ultimaClave: String? = null

    fun iniciar(ctx: Context) = CacheEstrenos.iniciar(ctx)

    /** Cambia los filtros y los guarda. */
    fun poner(f: FiltrosEstrenos) = Ajustes.poner("estrenos", f.aMapa())

    /** Días que abarca un rango de [FiltrosEstrenos.RANGOS], desde hoy. */
    fun fechas(rango: String): Pair<LocalDate, LocalDate> {
        val hoy = LocalDate.now()
        return when (rango) {
            "ult7" -> hoy.minusDays(6) to hoy
            "hoy" -> hoy to hoy
            "prox7" -> hoy to hoy.plusDays(6)
            "prox30" -> hoy to hoy.plusDays(29)
            else -> hoy.with(DayOfWeek.MONDAY) to hoy.with(DayOfWeek.SUNDAY)
        }
    }

    /** Las 6:00 más recientes, en ms: lo guardado antes ya no vale como dato del día. */
    fun ultimasSeis(): Long {
        val ahora = LocalDateTime.now()
        val seis = ahora.toLocalDate().atTime(6, 0).let { if (it.isAfter(ahora)) it.minusDays(1) else it }
        return seis.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }

    /** Carga el calendario de los filtros: de la caché si vale, si no de todas las fuentes activas. */
    fun cargar(filtros: FiltrosEstrenos = this.filtros, forzar: Boolean = false) {
        val (desde, hasta) = fechas(filtros.rango)
        val fuentes = FUENTES.filter { it.id !in filtros.fuera && it.disponible() }
        val cines = "cines" in filtros.clases
        val clave = "calendario|${filtros.paisEfectivo}|$desde|$hasta|$cines|${fuentes.joinToString(",") { it.id }}"
        ultimaClave = clave
        carga?.cancel()
        if (forzar) CacheEstrenos.forzar()
        if (!forzar && reponerDeCache(clave)) return
        carga = alcance.launch { cargarEstrenos(filtros, clave, fuentes, desde, hasta, cines) }
    }

    /** Lo guardado de una carga entera, si sigue vigente. */
    private fun reponerDeCache(clave: String): Boolean {
        val o = CacheEstrenos.get(clave, 24L * 3600 * 1000)?.let { JSONObject(it) } ?: return false
        val lista = o.optJSONArray("estrenos") ?: return false
        fun textos(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.optString(it) }
        todos = (0 until lista.length()).mapNotNull { i -> try { Estreno.deJson(lista.getJSONObject(i)) } catch (e: Exception) { null } }
        usadas = textos(o.optJSONArray("usadas")).toSet()
        dichas.clear()
        o.optJSONObject("dichas")?.let { d -> d.keys().forEach { dichas[it] = d.optString(it) } }
        cargando = false
        return true
    }

    /** Vuelve a pedirlo todo. */
    fun actualizar() = cargar(filtros, forzar = true)

    /** Lo guardado deja de valer; la próxima carga lo pide todo. */
    fun vaciarCache() {
        CacheEstrenos.forzar()
        CacheEstrenos.guardar()
    }

    /** Ha llegado (compartido) un dato del calendario: si es el de la carga a la vista, se repone. */
    internal fun llegoCalendario(k: String) = com.zaldetec.nativa.addons.app.estrenos.llegoCalendario(k)

    internal fun delCalendario(k: String, fuentes: List<FuenteEstrenos>) {
        if (k != ultimaClave || cargando || fuentes.isEmpty()) return
        alcance.launch { withContext(Dispatchers.Main) { reponerDeCache(k) } }
    }

    /** Junta lo que trae una fuente con lo ya traído (por clave) y lo deja a la vista. */
    suspend fun juntar(nuevos: List<Estreno>) {
        val copia = cerrojo.withLock {
            for (e in nuevos) junto[e.clave] = junto[e.clave]?.let { it con e } ?: e
            junto.values.toList()
        }
        withContext(Dispatchers.Main) { com.zaldetec.nativa.addons.app.estrenos.juntar(copia) }
    }

    /** Repone estrenos ya traídos por su clave (completados) y los deja a la vista. */
    suspend fun reponer(pares: List<Pair<String, Estreno>>) {
        val copia = cerrojo.withLock {
            for ((clave, e) in pares) if (clave in junto) junto[clave] = e
            junto.values.toList()
        }
        withContext(Dispatchers.Main) { com.zaldetec.nativa.addons.app.estrenos.reponer(copia) }
    }

    /** Completa lo que aún no se intentó (cartel, géneros, ficha). */
    suspend fun completar() = coroutineScope { EstrenosCompletarLambda()(this) }

    /** El TMDb de un estreno, a demanda (una vez por estreno). */
    suspend fun fichaSegura(e: Estreno): String? = coroutineScope { EstrenosFichaSeguraLambda(e)(this) }

    suspend fun resolver(e: Estreno): String? = com.zaldetec.nativa.addons.app.estrenos.resolver(e)

    suspend fun apuntarFicha(e: Estreno, tmdb: String) = com.zaldetec.nativa.addons.app.estrenos.apuntarFicha(e, tmdb)

    /** El estreno con lo que da su ficha de TMDB: lo del estreno manda y la ficha rellena. */
    fun conTmdb(e: Estreno, f: JSONObject): Estreno {
        val tmdb = f.optLong("id").takeIf { it > 0 }?.toString()
        val generos = f.optJSONArray("genre_ids")?.let { a -> (0 until a.length()).map { a.optInt(it) } }
            ?: f.optJSONArray("genres")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.optInt("id") } }
            ?: emptyList()
        return e.copy(
            tmdb = e.tmdb ?: tmdb,
            imdb = e.imdb ?: f.optString("imdb_id").takeIf { it.startsWith("tt") }
                ?: f.optJSONObject("external_ids")?.optString("imdb_id")?.takeIf { it.startsWith("tt") },
            cartel = e.cartel ?: f.optString("poster_path").ifEmpty { null },
            fondo = e.fondo ?: f.optString("backdrop_path").ifEmpty { null },
            generos = e.generos.ifEmpty { generos },
            nota = if (e.nota > 0) e.nota else f.optDouble("vote_average", 0.0),
            votos = maxOf(e.votos, f.optInt("vote_count")),
            popularidad = maxOf(e.popularidad, f.optDouble("popularity", 0.0)),
            sinopsis = e.sinopsis.ifBlank { f.optString("overview") },
            anio = e.anio.ifEmpty { f.optString("release_date").ifEmpty { f.optString("first_air_date") }.take(4) },
            idioma = e.idioma.ifEmpty { f.optString("original_language") },
        )
    }

    /** Un [Peli] de un resultado de TMDB; null sin id. */
    fun hechoDeJson(f: JSONObject, tipo: String, cartel: String, ranking: Int): Peli? {
        val id = f.optLong("id").takeIf { it > 0 } ?: return null
        val peli = tipo == "pelicula"
        return Peli(
            id.toInt(), id.toString(), f.optString("imdb_id").takeIf { it.startsWith("tt") },
            if (peli) f.optString("title") else "", if (peli) "" else f.optString("name"),
            f.optString("release_date").ifEmpty { f.optString("first_air_date") }.take(4),
            f.optString("poster_path").ifEmpty { cartel }, f.optString("backdrop_path"),
            ranking, f.optDouble("vote_average", 0.0), f.optInt("vote_count"),
            f.optJSONArray("genre_ids")?.let { a -> (0 until a.length()).map { a.optInt(it) } } ?: emptyList(),
            !peli,
        )
    }

    /** Lo que se ve con los filtros: tipo, clases, plataformas, géneros y capítulos, en su orden. */
    fun filtrar(todos: List<Estreno>, f: FiltrosEstrenos): List<Estreno> {
        val (desde, hasta) = fechas(f.rango)
        val vistos = todos.filter { e ->
            !e.fecha.isBefore(desde) && !e.fecha.isAfter(hasta) &&
                (f.tipo == "todo" || e.tipo == f.tipo) &&
                (e.clases.isEmpty() || e.clases.any { it in f.clases || it !in Estreno.CONCRETAS }) &&
                (f.plataformas.isEmpty() || e.plataformas.keys.any { it in f.plataformas }) &&
                (f.generos.isEmpty() || Generos.deIds(e.tipo, e.generos).any { it in f.generos }) &&
                (f.capitulos || e.esEstreno)
        }
        return when (f.orden) {
            "nota" -> vistos.sortedWith(FiltrarThenByDescending1(EstrenosFiltrarPorNotaDesc()))
            "titulo" -> vistos.sortedWith(EstrenosFiltrarPorTitulo())
            else -> vistos.sortedWith(FiltrarThenByDescending2(EstrenosFiltrarPorPopularidadDesc()))
        }
    }

    /** Plataformas de lo traído (código → nombre), las que más traen primero. */
    fun plataformasDeLoTraido(todos: List<Estreno>): List<Pair<String, String>> =
        todos.flatMap { e -> e.plataformas.keys.map { it to e } }
            .groupBy({ it.first }, { it.second }).entries
            .sortedWith(PlataformasSortedByDescending1())
            .map { it.key to Plataformas.nombre(it.key) }

    /** Lo que va bajo el cartel: temporada y capítulos de una serie; "" deja el año. */
    fun debajo(e: Estreno): String {
        val t = e.temporada ?: return ""
        val ep = e.episodio
        return when {
            ep == null -> "Temporada $t"
            e.hastaEpisodio != null && e.hastaEpisodio != ep -> "T$t · E$ep–${e.hastaEpisodio}"
            else -> "T$t · E$ep"
        }
    }
}
