/*
 * Turns Simkl's monthly calendar files into Estreno entries: one path for TV series and one for
 * anime (series and movies), both run month by month over the requested range. Each month's
 * download goes through pedir and is cached through CacheEstrenos. Series are filtered down to the
 * country or to worldwide platforms and grouped into one entry per show and date. Anime entries
 * are then checked against the TMDB detail to see where they can be watched. traer is the entry
 * point: it works out the months, runs both paths and joins the anime result to the series result.
 */
package com.zaldetec.nativa.addons.app.estrenos

import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Log
import java.time.LocalDate
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Estrenos de series y anime sacados del calendario mensual de Simkl.
 */
object FuenteSimkl : FuenteEstrenos {

    const val AVISO = "Calendario de series y anime de Simkl."
    /**
     * One day, used as the base cache lifetime; past months get 7 * DIA.
     */
    private const val DIA = 86_400_000L
    const val WEB = "https://simkl.com"

    override val id = "simkl"
    override val nombre = "Simkl"

    /** Claves de plataforma que cuentan en cualquier país. */
    private val MUNDIALES = setOf(
        "netflix", "primevideo", "disney+", "max", "appletv+", "paramount+", "skyshowtime", "crunchyroll"
    )
    /**
     * An entry whose genre list contains any of these exact strings is dropped in seriesDelMes.
     */
    private val FUERA_GENEROS = setOf(
        "News", "Talk Show", "Talk-Show", "Sport", "Sports", "Game Show", "Awards", "Podcast"
    )
    /**
     * Matched as substrings of the lowercased network name, so any network whose name contains one
     * of these words is dropped.
     */
    private val FUERA_CADENAS = listOf("youtube", "podcast", "spotify", "dorna", "twitch")

    override fun disponible(): Boolean = true

    // ── HTTP y descarga ─────────────────────────────────────────────────────────

    private val red = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

    /** Como mucho cuatro consultas de detalle a TMDB a la vez. */
    private val aLaVez = Semaphore(4)

    /**
     * Descarga [url]. Un 404 cuenta como [vacio]; un 429 se reintenta con una espera
     * cada vez mayor y, si sigue, se abandona con error.
     */
    private suspend fun pedir(url: String, vacio: String = "[]"): String =
        withContext(Dispatchers.IO) {
            // Allows up to four attempts. Only a 429 leads to another try; any other non-404
            // failure throws at once.
            for (i in 1..4) {
                val r = FuenteSimkl.red.newCall(Request.Builder().url(url).header("User-Agent", "PlayerStream (estrenos)").build()).execute()
                .use { res ->
                    when {
                        // A successful reply with no body is treated like a 404 and yields the
                        // caller's empty value.
                        res.isSuccessful -> res.body?.string() ?: vacio
                        res.code == 404 -> vacio
                        // A null result signals "retry" to the loop below.
                        res.code == 429 -> null
                        else -> throw IllegalStateException("Simkl: HTTP ${res.code}")
                    }
                }
                if (r != null) return@withContext r
                // After the fourth attempt it stops without waiting and falls through to the
                // error.
                if (i > 3) break
                Log.i("PlayerStream", "ESTRENOS simkl: 429, otra vez")
                // The waits grow with the attempt number: 3 s, 6 s and 9 s after the first, second
                // and third 429.
                delay(3000L * i)
            }
            error("Simkl pide ir más despacio.")
        }

    /**
     * Calendario de tele del mes, sin las cadenas y géneros excluidos y reducido a los
     * campos que usa [seriesDelPais]. El resultado se guarda en caché.
     */
    private suspend fun seriesDelMes(cada: LocalDate): JSONArray {
        val hoy = LocalDate.now()
        // The "tv" part keeps this key separate from the anime cache of the same month.
        val clave = "simkl2:tv:${cada.year}-${cada.monthValue}"
        // Los meses ya pasados se guardan una semana; el actual y los siguientes, un día.
        val cache = CacheEstrenos.get(clave, if (cada.plusMonths(1) <= hoy.withDayOfMonth(1)) 7 * DIA else DIA)
        cache?.let { return JSONArray(it) }

        // A failed download throws to traer, which logs it; only a month that arrived is cached.
        val raiz = JSONObject(pedir("https://data.simkl.in/calendar/v2/${cada.year}/${cada.monthValue}/tv.json", vacio = "{}"))

        val meta = raiz.optJSONObject("metadata") ?: JSONObject()
        val lista = raiz.optJSONArray("calendar") ?: JSONArray()
        val salida = JSONArray()
        for (i in 0 until lista.length()) {
            val o = lista.optJSONObject(i) ?: continue
            // Metadata is keyed by the Simkl id as a string. Entries without metadata are skipped,
            // and an entry with no id looks up "0".
            val m = meta.optJSONObject(o.optLong("simkl_id").toString()) ?: continue
            // A JSON null network is turned into "", so shows without a network are dropped by the
            // next check.
            val red0 = if (m.isNull("network")) "" else m.optString("network")
            if (red0.isEmpty()) continue
            if (FUERA_CADENAS.any { red0.lowercase().contains(it) }) continue  // cadenas excluidas: fuera
            val generos = m.optJSONArray("genres") ?: JSONArray()            // no ficción (noticias, tertulias…): fuera
            // One excluded genre is enough to drop the whole entry.
            if ((0 until generos.length()).any { generos.optString(it) in FUERA_GENEROS }) continue
            val ep = o.optJSONObject("episode")
            val ids = m.optJSONObject("ids")
            val sim = m.optJSONObject("ratings")?.optJSONObject("simkl")
            // Flattens the entry into short keys: f is the date cut to yyyy-mm-dd, t is the season
            // and e the episode. A missing season or episode is stored as 0. Ids and URL become ""
            // instead of null, and a NaN rating becomes 0.0.
            salida.put(JSONObject()
                .put("f", o.optString("date").take(10))
                .put("t", ep?.optInt("season") ?: 0)
                .put("e", ep?.optInt("episode") ?: 0)
                .put("titulo", m.optString("title"))
                .put("red", red0)
                .put("pais", m.optString("country").uppercase())
                .put("tmdb", if (ids == null || ids.isNull("tmdb")) "" else ids.optString("tmdb"))
                .put("imdb", if (ids == null || ids.isNull("imdb")) "" else ids.optString("imdb"))
                .put("estreno", if (m.isNull("release_date")) "" else m.optString("release_date").take(10))
                .put("generos", generos)
                .put("rango", m.optInt("rank", 0))
                .put("nota", sim?.optDouble("rating", 0.0)?.takeUnless { it.isNaN() } ?: 0.0)
                .put("votos", sim?.optInt("votes", 0) ?: 0)
                .put("url", if (m.isNull("url")) "" else m.optString("url"))
            )
        }
        // Only the filtered, reduced array is cached, so a cache hit skips both the download and
        // the filtering.
        CacheEstrenos.put(clave, salida.toString()); return salida
    }

    /**
     * Agrupa los capítulos de tele por serie y fecha, quedándose con los del país o de
     * plataformas mundiales, y da un estreno por grupo con la temporada más alta.
     */
    private fun seriesDelPais(lista: JSONArray, pais: String): List<Estreno> {
        // Agrupar por serie.
        val series = LinkedHashMap<String, MutableList<Pair<JSONObject, String>>>()
        for (i in 0 until lista.length()) {
            val o = lista.optJSONObject(i) ?: continue
            val red0 = o.optString("red")
            val clavePlat = Plataformas.clave(red0)
            // An entry is kept if its country matches pais exactly. Otherwise it must be on a
            // worldwide platform, judged by the key Plataformas.clave derives from the network
            // name.
            val delPais = o.optString("pais") == pais || MUNDIALES.any { clavePlat == it }
            if (!delPais) continue
            // The TMDB id is used when present, otherwise the title, so two shows with the same
            // title and no TMDB id on the same date fall into one group.
            val clave = (o.optString("tmdb").ifEmpty { o.optString("titulo") }) + "|" + o.optString("f")
            // LinkedHashMap keeps the groups in the order of their first chapter.
            series.getOrPut(clave) { mutableListOf() }.add(o to clavePlat)
        }

        val de = mutableListOf<Estreno>()
        for ((_, capitulos) in series) {
            // Only chapters of the highest season in the group are used. The first of them
            // supplies the title, network, country and platform for the entry.
            val tMax = capitulos.maxOf { it.first.optInt("t") }
            val lado = capitulos.filter { it.first.optInt("t") == tMax }
            val (o, clavePlat) = lado.first()
            // A group whose date does not parse is skipped.
            val f = try { LocalDate.parse(o.optString("f")) } catch (e: Exception) { continue }
            val temporada = o.optInt("t").takeIf { it > 0 }
            // Zero episode numbers are ignored. With episodes 3, 4 and 5 the entry gets episodio 3
            // and hastaEpisodio 5; with a single episode, hastaEpisodio stays null.
            val nums = lado.map { it.first.optInt("e") }.filter { it > 0 }
            val eMin = nums.minOrNull()
            val eMax = nums.maxOrNull()
            // An unknown platform key falls back to the "gratis" class. The rank becomes
            // popularity as 10,000 / rank, so rank 50 gives 200.0 and rank 0 gives 0. A show
            // counts as new if it is at season 1 episode 1, or if its release date equals the
            // chapter date.
            val clase = if (Plataformas.conocida(clavePlat)) Plataformas.claseDe(clavePlat) else "gratis"
            val generos = o.optJSONArray("generos")?.let { arr -> (0 until arr.length()).map { arr.optString(it) } } ?: emptyList()
            de.add(Estreno(
                tipo = "serie", tmdb = o.optString("tmdb").takeIf { it.isNotEmpty() && it != "null" },
                imdb = o.optString("imdb").takeIf { it.startsWith("tt") },
                titulo = o.optString("titulo"), cartel = null, fondo = null, fecha = f,
                clases = setOf(clase),
                plataformas = Collections.singletonMap(clavePlat, Plataformas.nombre(clavePlat, o.optString("red"))),
                temporada = temporada, episodio = eMin,
                hastaEpisodio = if (eMax != eMin) eMax else null,
                serieNueva = (temporada == 1 && eMin == 1) || o.optString("estreno") == o.optString("f"),
                generos = GenerosTvmaze.INSTANCE.aIds(generos), nota = o.optDouble("nota", 0.0), votos = o.optInt("votos"),
                popularidad = if (o.optInt("rango") > 0) 10_000.0 / o.optInt("rango") else 0.0,
                fuentes = setOf(id), anio = o.optString("estreno").take(4),
                simkl = pagina(o.optString("url")),
            ))
        }
        return de
    }

    /** Anime del mes (series y películas) desde el anime.json de Simkl, con caché. */
    private suspend fun delMes(cada: LocalDate): List<Estreno> {
        val hoy = LocalDate.now()
        val clave = "simkl2:anime:${cada.year}-${cada.monthValue}"
        // Los meses ya pasados se guardan una semana; el actual y los siguientes, un día.
        val cache = CacheEstrenos.get(clave, if (cada.plusMonths(1) <= hoy.withDayOfMonth(1)) 7 * DIA else DIA)
        // On a miss the raw download is cached as it arrives, including the "{}" returned for a
        // 404.
        val txt = cache ?: pedir("https://data.simkl.in/calendar/v2/${cada.year}/${cada.monthValue}/anime.json", vacio = "{}")
            .also { CacheEstrenos.put(clave, it) }

        // Text that is not valid JSON, cached or fresh, gives an empty month instead of an error.
        val raiz = try { JSONObject(txt) } catch (e: Exception) { return emptyList() }
        val meta = raiz.optJSONObject("metadata") ?: JSONObject()
        val calendario = raiz.optJSONArray("calendar") ?: return emptyList()
        val salida = mutableListOf<Estreno>()
        for (i in 0 until calendario.length()) {
            val o = calendario.optJSONObject(i) ?: continue
            // Unlike the series path, entries without metadata are kept here with an empty object,
            // so title and ids may come out empty.
            val m = meta.optJSONObject(o.optLong("simkl_id").toString()) ?: JSONObject()
            // The metadata is copied through its text before date and episode are added, so the
            // shared metadata object is not changed.
            val bien = JSONObject(m.toString()).put("date", o.optString("date")).put("episode", o.optJSONObject("episode") ?: JSONObject())
            // Sin fecha válida no se puede colocar en el calendario.
            val f = try { LocalDate.parse(bien.optString("date").take(10)) } catch (e: Exception) { continue }
            val pelicula = bien.optString("anime_type") == "movie"
            val ids = bien.optJSONObject("ids")
            val capitulo = bien.optJSONObject("episode")?.optInt("episode", 0)?.takeIf { it > 0 }
            val popIdx = bien.optInt("rank", 0)     // cuanto menor el rango, más popular
            val sim = bien.optJSONObject("ratings")?.optJSONObject("simkl")
            val votos = sim?.optInt("votes", 0) ?: 0
            // Every anime gets the "suscripcion" class, no platforms and genre id 16.
            // animeEnElPais replaces the class and platforms later when TMDB has them.
            salida.add(Estreno(
                fecha = f,
                tipo = if (pelicula) "pelicula" else "serie",
                titulo = bien.optString("title"),
                tmdb = ids?.optString("tmdb")?.takeIf { it.isNotEmpty() && it != "null" },
                imdb = ids?.optString("imdb")?.takeIf { it.startsWith("tt") },
                cartel = null, fondo = null,
                episodio = if (pelicula) null else capitulo,
                clases = setOf("suscripcion"),
                plataformas = emptyMap(),
                generos = listOf(16),
                nota = sim?.optDouble("rating", 0.0)?.takeUnless { it.isNaN() } ?: 0.0,
                votos = votos,
                popularidad = if (popIdx > 0) 10_000.0 / popIdx else 0.0,
                fuentes = setOf(id),
                simkl = pagina(if (bien.isNull("url")) null else bien.optString("url")),
            ))
        }
        return salida
    }

    /**
     * Para el anime con id de TMDB, mira en el detalle de TMDB dónde se ve en [pais];
     * lo que no se ve allí se descarta. Si el detalle trae un capítulo en la misma fecha,
     * toma de él la temporada y el capítulo.
     */
    private suspend fun animeEnElPais(items: List<Estreno>, pais: String): List<Estreno> =
        coroutineScope {
            // When Tmdb.esLibre is true, the list comes back whole and unchecked, including items
            // without a TMDB id.
            if (Tmdb.esLibre) return@coroutineScope items
            // Otherwise anime without a TMDB id is dropped here.
            val conTMDB = items.filter { it.tmdb != null }
            // Entries are grouped by type and id, so several episodes of one show need only one
            // TMDB detail request.
            conTMDB.groupBy { "${it.tipo}/${it.tmdb}" }.map { (_, gems) -> gems }
                .map { de ->
                    async {
                        // The semaphore keeps at most four detail requests running at the same
                        // time, even though every group starts its own async.
                        aLaVez.withPermit {
                            val primero = de.first()
                            val det = try {
                                val t = if (primero.tipo == "pelicula") "movie" else "tv"
                                // The cache lifetime passed is half of DIA. Any exception, or a
                                // null detail, drops the whole group.
                                FuenteTmdb.detalle("$t/${primero.tmdb}", pais, 43_200_000L)
                            } catch (e: Exception) { null } ?: return@withPermit emptyList()
                            // When TMDB lists no platform for the country, the group is dropped
                            // from the result.
                            val (pl, nom) = FuenteTmdb.dondeSeVe(det.optJSONObject("plataformas"))
                            if (pl.isEmpty()) return@withPermit emptyList()
                            // Only the last and next aired episodes are in the detail, so only
                            // entries dated the same as one of them get season and episode
                            // corrected.
                            val nops = listOf("last_episode_to_air", "next_episode_to_air")
                                .mapNotNull { det.optJSONObject(it) }
                            // Every kept entry takes the TMDB classes and platforms. A dated match
                            // with a season above 0 also sets season and episode, keeping the old
                            // episode when TMDB's is 0. It then marks the show new only at season
                            // 1 episode 1.
                            de.map { gem ->
                                val nop = nops.firstOrNull { it.optString("fecha") == gem.fecha.toString() }
                                if (nop != null && nop.optInt("t") > 0) gem.copy(
                                    clases = pl, plataformas = nom,
                                    temporada = nop.optInt("t"),
                                    episodio = nop.optInt("e").takeIf { it > 0 } ?: gem.episodio,
                                    serieNueva = nop.optInt("t") == 1 && nop.optInt("e") == 1,
                                )
                                else gem.copy(clases = pl, plataformas = nom)
                            }
                        }
                    }
                }.awaitAll().flatten()
        }

    /** Enlace a la ficha en Simkl: se deja si ya es absoluto, se completa si es una ruta. */
    fun pagina(url: String?): String {
        // A null or empty url gives "".
        if (!url.isNullOrEmpty()) {
            if (url.startsWith("http")) return url
            // A relative path is joined to WEB, so "/tv/123" becomes WEB followed by "/tv/123".
            // Any other form gives "".
            if (url.startsWith("/")) return WEB + url
        }
        return ""
    }

    /**
     * pais is compared with upper-case country codes in seriesDelPais. forzar is not read in this
     * body.
     */
    override suspend fun traer(pais: String, desde: LocalDate, hasta: LocalDate, forzar: Boolean): List<Estreno> =
        coroutineScope {
            // Primer día de cada mes que toca el intervalo.
            val meses = generateSequence(desde.withDayOfMonth(1)) { it.plusMonths(1) }
                .takeWhile { it <= hasta }.toList()
            val anime = mutableListOf<Estreno>()
            // Months are fetched one after another. Each month's list is cut to the exact range,
            // because the first and last months may reach past desde and hasta.
            for (mes in meses) {
                anime.addAll(delMes(mes).filter { it.fecha >= desde && it.fecha <= hasta })
            }
            val series = mutableListOf<Estreno>()
            for (mes in meses) {
                // A failure in one month's series is logged by class name and that month
                // contributes nothing. The other months still go ahead.
                val delPais = try {
                    seriesDelPais(seriesDelMes(mes), pais).filter { it.fecha >= desde && it.fecha <= hasta }
                } catch (e: Exception) {
                    Log.w("PlayerStream", "ESTRENOS simkl series $mes: ${e.javaClass.simpleName}")
                    emptyList()
                }
                series.addAll(delPais)
            }
            // Anime entries come first in the result, followed by the series in month order.
            animeEnElPais(anime, pais) + series
        }
}
