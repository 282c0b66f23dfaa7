/*
 * Gathers upcoming releases for a country and date range from TMDB by running movie and series
 * discovery in parallel, then fetching one detail record per discovered title and expanding it
 * into dated Estreno entries. Discovery pages, per-title details and the country's platform list
 * are stored in CacheEstrenos as JSON strings, under keys that include the country and, for
 * discovery, the range and language. One six-permit semaphore held by the object caps the
 * concurrent TMDB requests for later discovery pages and for details, shared by every caller.
 * detalle reduces each title to a compact shape that deUnaPelicula and deUnaSerie read back, and
 * dondeSeVe turns a title's providers object into modes and platform names.
 */
package com.zaldetec.nativa.addons.app.estrenos

import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Parental
import java.time.LocalDate
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Estrenos desde TMDB: discover + fechas de estreno + plataformas.
 * Concurrencia acotada (semáforo), discover en paralelo y detalle por ítem cacheado.
 */
object FuenteTmdb : FuenteEstrenos {

    /**
     * One day in milliseconds (86,400,000), used as the cache lifetime for movie details; series
     * details use half that.
     */
    private const val DIA = 24 * 60 * 60 * 1000L
    /**
     * Pipe-separated monetization types sent with the series discovery; they are the same five
     * keys dondeSeVe reads from a title's providers.
     */
    private const val MONETIZACION = "flatrate|free|ads|rent|buy"
    /**
     * Held on the object, so the cap of six applies across simultaneous traer calls, to later
     * discovery pages and to detail lookups alike.
     */
    private val aLaVez = Semaphore(6)  // tope de llamadas simultáneas por descubrimiento

    override val id = "tmdb"
    override val nombre = "TMDB"

    /**
     * plataformasDe also returns an empty list under the same Tmdb.esLibre condition.
     */
    override fun disponible() = !Tmdb.esLibre

    override suspend fun traer(
        pais: String, desde: LocalDate, hasta: LocalDate, cines: Boolean,
    ): List<Estreno> = coroutineScope {
        // Both run as children of this scope, so an error in one, such as descubrir getting no
        // first page, cancels the other and is rethrown; movies come first in the combined list.
        val pelis = async { peliculas(pais, desde, hasta, cines) }
        val series = async { series(pais, desde, hasta) }
        pelis.await() + series.await()
    }

    /** Plataformas que ofrecen algo en el país. */
    suspend fun plataformasDe(pais: String): List<Pair<String, String>> {
        if (Tmdb.esLibre) return emptyList()
        // Cached for seven days; an empty result returns before the put, so it is not cached and
        // the next call asks again.
        val clave = "tmdb:proveedores:$pais"
        val json = CacheEstrenos.get(clave, 7 * 24 * 60 * 60 * 1000L) ?: run {
            val mapa = mutableMapOf<String, Pair<String, Int>>() // clave → (nombre, prioridad)
            for (tipo in listOf("movie", "tv")) {
                // A failed response for one of the two types, or one without a results array, is
                // skipped and the other type still contributes.
                val r = Tmdb.pedir("watch/providers/$tipo", arrayOf("watch_region" to pais)) ?: continue
                val arr = r.optJSONArray("results") ?: continue
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val nom = o.optString("provider_name")
                    if (nom.isEmpty()) continue
                    val k = Plataformas.clave(nom)
                    // Prefers the per-country priority, falling back to the global
                    // display_priority and then to 999; lower sorts earlier.
                    val prio = o.optJSONObject("display_priorities")?.optInt(pais, 999)
                        ?: o.optInt("display_priority", 999)
                    val prev = mapa[k]
                    // A platform listed for both movie and tv keeps its lowest priority, e.g. 5
                    // for movies and 3 for tv keeps 3 along with the name from that entry.
                    if (prev == null || prio < prev.second) {
                        mapa[k] = Plataformas.nombre(k, nom) to prio
                    }
                }
            }
            if (mapa.isEmpty()) return emptyList()
            // Stored as an array of [key, name] pairs, ordered by ascending priority and cut to
            // the first 40.
            JSONArray(mapa.entries.sortedBy { it.value.second }.take(40)
                .map { JSONArray().put(it.key).put(it.value.first) }).toString()
                .also { CacheEstrenos.put(clave, it) }
        }
        // Fresh and cached results both decode the same string, so callers get the same shape
        // either way.
        val a = JSONArray(json)
        return (0 until a.length()).mapNotNull {
            a.optJSONArray(it)?.let { p -> p.optString(0) to p.optString(1) }
        }
    }

    private suspend fun peliculas(
        pais: String, desde: LocalDate, hasta: LocalDate, cines: Boolean,
    ): List<Estreno> = coroutineScope {
        // Release types 2 and 3 are theatrical and 4 is digital; the type string is part of the
        // cache key, so toggling cines uses a separate discovery entry.
        val tipos = if (cines) "2|3|4" else "4"   // cines (limitado y general) + digital
        // Up to 3 pages when the range spans at most 8 days and 6 otherwise: a 7-day span fetches
        // up to 3 pages, a 14-day span up to 6.
        val paginas = paginas(desde, hasta)
        val clave = "pelis:$pais:$desde:$hasta:$tipos"
        val items = descubrir("discover/movie", paginas, clave, buildList<Pair<String, Any>> {
            add("region" to pais)
            add("with_release_type" to tipos)
            add("release_date.gte" to desde.toString())
            add("release_date.lte" to hasta.toString())
            add("sort_by" to "popularity.desc")
            add("include_adult" to "false")
            // Filtros del control parental.
            addAll(Parental.paraDiscover().map { it.toPair() })
        }.toTypedArray())
        // Una llamada por película (release_dates + providers).
        items.map { m ->
            async { aLaVez.withPermit { deUnaPelicula(m, pais, desde, hasta, cines) } }
        }.awaitAll().flatten()
    }

    /** Una película expandida a sus entradas de estreno (cines y/o digital). */
    private suspend fun deUnaPelicula(
        m: JSONObject, pais: String, desde: LocalDate, hasta: LocalDate, cines: Boolean,
    ): List<Estreno> {
        // A failed detail request, whether it throws or returns null, drops only this movie
        // instead of failing the whole list.
        val det = try {
            detalle("movie/${m.optLong("id")}", pais, DIA)
        } catch (e: Exception) {
            null
        } ?: return emptyList()
        // When the country lists providers, they decide the classes and platforms of every digital
        // entry of this movie.
        val (modosNube, provNube) = dondeSeVe(det.optJSONObject("plataformas"))
        val out = mutableListOf<Estreno>()
        // dedup por día+modo (varias notas del mismo tipo en un día = un estreno)
        val vistos = HashSet<String>()
        (det.optJSONArray("fechas") ?: JSONArray()).let { fechas ->
            for (i in 0 until fechas.length()) {
                val f = fechas.optJSONArray(i) ?: continue
                val d = try {
                    // Entries are [type, date, note] as written by detalle; an unparseable date
                    // skips just that entry.
                    LocalDate.parse(f.optString(1))
                } catch (e: Exception) {
                    continue
                }
                if (d < desde || d > hasta) continue
                val tipo = f.optInt(0)
                // Any type other than 2, 3 or 4 is skipped; 2 and 3 both become cinema.
                val modo = when (tipo) { 2, 3 -> "cines"; 4 -> "digital"; else -> continue }
                if (modo == "cines" && !cines) continue
                // Keyed by date plus mode, so a limited and a general theatrical release on the
                // same day yield one cinema entry, while cinema and digital on the same day yield
                // two.
                if (!vistos.add("$d$modo")) continue
                // Sin plataformas del país, las del estreno digital salen de su nota.
                val digitalProv: Map<String, String> =
                    if (modo == "digital" && provNube.isEmpty())
                        // Reached only for digital entries when the country lists no providers;
                        // the note text is handed to Plataformas.deNota.
                        Plataformas.deNota(f.optString(2))
                    else emptyMap()
                // Theatrical entries get cinema; digital ones get the country's modes, else the
                // classes of the platforms found in the note, else plain digital.
                val modos = when {
                    modo != "digital" -> setOf("cines")
                    modosNube.isNotEmpty() -> modosNube
                    digitalProv.isNotEmpty() -> digitalProv.keys.map { Plataformas.claseDe(it) }.toSet()
                    else -> setOf("digital")
                }
                // base fills the shared fields from the discovery item; theatrical entries never
                // carry platforms.
                out += base(m, "pelicula", d).copy(
                    clases = modos,
                    plataformas = when {
                        modo != "digital" -> emptyMap()
                        provNube.isNotEmpty() -> provNube
                        else -> digitalProv
                    },
                )
            }
        }
        return out
    }

    private suspend fun series(pais: String, desde: LocalDate, hasta: LocalDate): List<Estreno> = coroutineScope {
        val clave = "series:$pais:$desde:$hasta"
        // The page count is derived only from the range, which the cache key already includes.
        val items = descubrir("discover/tv", paginas(desde, hasta), clave, arrayOf(
            "air_date.gte" to desde.toString(),
            "air_date.lte" to hasta.toString(),
            "watch_region" to pais,
            "with_watch_monetization_types" to MONETIZACION,
            "sort_by" to "popularity.desc",
            "include_adult" to "false",
            // Géneros excluidos.
            "without_genres" to Tmdb.GENEROS_FUERA.joinToString(","),
        ))
        // Una llamada por serie (temporadas + next/last episode + providers). Cada
        // temporada con air_date dentro del rango = una entrada.
        items.map { m ->
            async { aLaVez.withPermit { deUnaSerie(m, pais, desde, hasta) } }
        }.awaitAll().flatten()
    }

    /** Una serie expandida a sus temporadas y episodios sueltos dentro del rango. */
    private suspend fun deUnaSerie(
        m: JSONObject, pais: String, desde: LocalDate, hasta: LocalDate,
    ): List<Estreno> {
        // Series details are cached for twelve hours, and a failed request drops only this series.
        val det = try {
            detalle("tv/${m.optLong("id")}", pais, 12 * 60 * 60 * 1000L)
        } catch (e: Exception) {
            null
        } ?: return emptyList()
        val (modos, prov) = dondeSeVe(det.optJSONObject("plataformas"))
        // A series with no non-empty provider array of any known monetization type in the country
        // yields nothing, even with seasons in range.
        if (modos.isEmpty()) return emptyList()  // sólo si se ve en alguna plataforma del país
        fun fecha(s: String): LocalDate? = try {
            // Takes the first ten characters so a longer timestamp still parses as a date;
            // anything unparseable becomes null and skips that item.
            LocalDate.parse(s.take(10))
        } catch (e: Exception) {
            null
        }
        // Temporada en emisión: last_episode_to_air de la misma temporada y fecha,
        // ya pasado el primer episodio.
        val last = det.optJSONObject("last_episode_to_air")
        val next = det.optJSONObject("next_episode_to_air")
        val temps = det.optJSONArray("temporadas") ?: JSONArray()
        // Filled before the range check, so every dated season is known when the episode loop
        // compares dates.
        val fechaTemp = HashMap<Int, LocalDate>()
        // Keyed by "season|date" and insertion-ordered, so seasons come first and a later episode
        // cannot replace one.
        val out = LinkedHashMap<String, Estreno>()
        for (i in 0 until temps.length()) {
            val t = temps.optJSONArray(i) ?: continue
            val dt = fecha(t.optString(1)) ?: continue
            fechaTemp[t.optInt(0)] = dt
            if (dt < desde || dt > hasta) continue
            // Example: season 2 starts on day X and last_episode_to_air is season 2 episode 5,
            // also on day X; then hastaEpisodio is 5 and the entry spans episodes 1 to 5.
            val enEmision = last != null &&
                last.optInt("t") == t.optInt(0) &&
                fecha(last.optString("fecha")) == dt && last.optInt("e") > 1
            // serieNueva is true only for season 1.
            out["${t.optInt(0)}|$dt"] = base(m, "serie", dt).copy(
                clases = modos, plataformas = prov,
                temporada = t.optInt(0), episodio = 1,
                hastaEpisodio = if (enEmision) last?.optInt("e") else null,
                serieNueva = t.optInt(0) == 1,
            )
        }
        // Último y próximo episodio: entran si caen en el rango y no coinciden con
        // la fecha de estreno de su temporada.
        for (s in listOf(last, next)) {
            // Null when the detail had no such episode.
            if (s == null) continue
            val dt = fecha(s.optString("fecha")) ?: continue
            if (dt < desde || dt > hasta) continue
            // An episode on its season's start date is already covered by the season entry, e.g.
            // episode 1 of a season listed as the next episode.
            if (fechaTemp[s.optInt("t")] == dt) continue  // ya entró como temporada
            // putIfAbsent keeps the first of last and next when both share a season and date.
            out.putIfAbsent("${s.optInt("t")}|$dt", base(m, "serie", dt).copy(
                clases = modos, plataformas = prov,
                temporada = s.optInt("t"), episodio = s.optInt("e")))
        }
        return out.values.toList()
    }

    // ── Plomería ───────────────────────────────────────────────────────────────

    private fun paginas(desde: LocalDate, hasta: LocalDate): Int =
        if (hasta.toEpochDay() - desde.toEpochDay() <= 8) 3 else 6

    /** discover paginado; sin primera página la fuente falla. */
    private suspend fun descubrir(
        ruta: String, paginas: Int, claveCache: String, extra: Array<Pair<String, Any>>,
    ): List<JSONObject> = coroutineScope {
        // El idioma va en la clave del caché.
        val clave = "tmdb:$claveCache:${Tmdb.idioma}"
        // A cached list is returned as is for six hours; the key includes the language, since
        // titles and overviews depend on it.
        CacheEstrenos.get(clave, 6 * 60 * 60 * 1000L)?.let { j ->
            val a = JSONArray(j); return@coroutineScope (0 until a.length()).map { a.getJSONObject(it) }
        }
        // The first page is fetched alone because its total_pages bounds the rest; without it the
        // whole source fails.
        val primera = Tmdb.pedir(ruta, arrayOf<Pair<String, Any>>("page" to 1, *extra))
            ?: error("TMDB no contesta.")
        // E.g. a cap of 6 with total_pages 2 fetches only page 2 next; with total_pages 1 the
        // range 2..1 is empty and nothing more is fetched.
        val total = minOf(paginas, primera.optInt("total_pages", 1))
        val resto = (2..total).map { pg ->
            async { aLaVez.withPermit { Tmdb.pedir(ruta, arrayOf<Pair<String, Any>>("page" to pg, *extra)) } }
        }.awaitAll()
        // Later pages that failed are dropped; results are merged in page order and deduplicated
        // by id, keeping the first occurrence.
        val resultados = (listOf(primera) + resto.filterNotNull()).flatMap { j ->
            j.optJSONArray("results")?.let { a ->
                (0 until a.length()).map { a.getJSONObject(it) }
            } ?: emptyList()
        }.distinctBy { it.optLong("id") }
        // Cached even when some later pages were missing.
        CacheEstrenos.put(clave, JSONArray(resultados).toString())
        resultados
    }

    /**
     * Detalle por ítem, cacheado: fechas de estreno (película) o temporadas y
     * último/próximo episodio (serie), más las plataformas del país. Una llamada por ítem.
     */
    internal suspend fun detalle(ruta: String, pais: String, ttl: Long): JSONObject? {
        // The prefix keeps these keys apart from discovery keys, and the country is included
        // because dates and providers are filtered to it.
        val clave = "tmdb2:$ruta:$pais"
        CacheEstrenos.get(clave, ttl)?.let { return JSONObject(it) }
        val esPeli = ruta.startsWith("movie/")
        // One request per item: append_to_response bundles release dates and providers for movies,
        // providers only for series.
        val append = if (esPeli) "release_dates,watch/providers" else "watch/providers"
        // A null response returns null without caching, so the next call retries.
        val m = Tmdb.pedir(ruta, arrayOf("append_to_response" to append)) ?: return null
        val out = JSONObject()
        if (esPeli) {
            val fechas = JSONArray()
            m.optJSONObject("release_dates")?.optJSONArray("results")?.let { res ->
                for (j in 0 until res.length()) {
                    val r = res.optJSONObject(j) ?: continue
                    // Only release dates of the requested country are kept.
                    if (r.optString("iso_3166_1") != pais) continue
                    val rd = r.optJSONArray("release_dates") ?: continue
                    for (k in 0 until rd.length()) {
                        val e = rd.optJSONObject(k) ?: continue
                        val dt = e.optString("release_date").take(10)
                        // Dates shorter than ten characters are skipped; longer ones were already
                        // cut to the date part.
                        if (dt.length == 10)
                            // [tipo, fecha, nota]
                            fechas.put(JSONArray().put(e.optInt("type")).put(dt)
                                .put(e.optString("note")))
                    }
                }
            }
            out.put("fechas", fechas)
        } else {
            val temp = JSONArray()
            m.optJSONArray("seasons")?.let { seasons ->
                for (j in 0 until seasons.length()) {
                    val s = seasons.optJSONObject(j) ?: continue
                    val dt = s.optString("air_date")
                    // Season 0 and seasons without a full date are left out; each kept season is
                    // [number, date, episode count].
                    if (s.optInt("season_number") <= 0 || dt.length != 10) continue  // season 0 = specials
                    temp.put(JSONArray().put(s.optInt("season_number")).put(dt)
                        .put(s.optInt("episode_count")))
                }
            }
            out.put("temporadas", temp)
            // Último y próximo episodio: fecha, temporada y número de episodio.
            for (clave in listOf("last_episode_to_air", "next_episode_to_air")) {
                val ep = m.optJSONObject(clave) ?: continue
                // Reduced to the fields deUnaSerie reads: fecha, t and e.
                out.put(clave, JSONObject().put("fecha", ep.optString("air_date"))
                    .put("t", ep.optInt("season_number")).put("e", ep.optInt("episode_number")))
            }
        }
        // Missing providers for the country become an empty object, which dondeSeVe turns into no
        // modes.
        val prov = m.optJSONObject("watch/providers")?.optJSONObject("results")
            ?.optJSONObject(pais) ?: JSONObject()
        out.put("plataformas", prov)
        CacheEstrenos.put(clave, out.toString())
        return out
    }

    /** Plataformas (clave → nombre) + modos que ofrecen ALGO en el país. */
    internal fun dondeSeVe(prov: JSONObject?): Pair<Set<String>, Map<String, String>> {
        // Null input gives no modes and no platforms.
        if (prov == null) return emptySet<String>() to emptyMap()
        val modos = HashSet<String>()
        val nombres = linkedMapOf<String, String>()
        // free and ads map to the same mode, so the set holds at most four modes.
        for ((tipo, modo) in listOf(
            "flatrate" to "suscripcion", "free" to "gratis", "ads" to "gratis",
            "rent" to "alquiler", "buy" to "compra",
        )) {
            val arr = prov.optJSONArray(tipo) ?: continue
            // A mode counts only when its array has at least one entry.
            if (arr.length() > 0) modos += modo
            for (j in 0 until arr.length()) {
                val o = arr.optJSONObject(j) ?: continue
                val n = o.optString("provider_name")
                if (n.isEmpty()) continue
                val k = Plataformas.clave(n)
                // The first name seen for a key wins, in the order flatrate, free, ads, rent, buy.
                nombres.putIfAbsent(k, Plataformas.nombre(k, n))
            }
        }
        return modos to nombres
    }

    /** Estreno con los datos comunes de un resultado de discover. */
    private fun base(m: JSONObject, tipo: String, fecha: LocalDate): Estreno = Estreno(
        tipo,
        m.optLong("id").toString(),
        null,
        m.optString("title").ifEmpty { m.optString("name") },
        m.optString("poster_path").ifEmpty { null },
        m.optString("backdrop_path").ifEmpty { null },
        fecha,
        emptySet(),
        emptyMap(),
        generos = m.optJSONArray("genre_ids")?.let { a -> (0 until a.length()).map { a.optInt(it) } }
            ?: emptyList(),
        nota = m.optDouble("vote_average", 0.0),
        votos = m.optInt("vote_count"),
        popularidad = m.optDouble("popularity", 0.0),
        sinopsis = m.optString("overview"),
        fuentes = setOf("tmdb"),
        anio = m.optString("release_date").ifEmpty { m.optString("first_air_date") }.take(4),
        idioma = m.optString("original_language"),
    )

}
