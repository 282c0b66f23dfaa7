/*
 * Serves TMDB-shaped JSON built from a downloaded work index, Wikidata entities and TheTVDB data,
 * so callers can ask for TMDB routes without TMDB. `iniciar` must run first: it sets the folder,
 * loads the saved index in the background and starts the periodic download. `pedir` trims the
 * route and hands it to `contestar`, which splits it into parts. List routes (discover, trending,
 * popular, find, similar) filter or look up rows of an `Indice`, cut one page and label it through
 * `entidadesDe`. Detail routes build a full record, and season routes read the `temporadas` cache
 * that `ponerTemporadas` fills. The label, search and season caches are concurrent maps shared by
 * all callers.
 */
package com.zaldetec.nativa.catalogo

import android.content.Context
import com.zaldetec.nativa.datos.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URLEncoder
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * El espejo libre de TMDB, sin clave: un índice de obras (posición → id de Wikidata, id de TMDB,
 * relevancia, fecha, idioma, minutos, adulto y géneros) y las fichas armadas con Wikidata y
 * TheTVDB. [pedir] contesta las rutas de TMDB con la misma forma.
 */
object Libre {

    /** Dirección del índice PSL1: no está en las fuentes (ver el informe). */
    private const val INDICE = ""
    private const val WIKIDATA = "https://www.wikidata.org/w/api.php"
    private const val POR_PAGINA = 20

    var red: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * SupervisorJob keeps a failed child from cancelling the scope, so later launches still run.
     */
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var carpeta: File? = null
    private val cerrojo = Mutex()
    /**
     * Written only after a full parse, so a reader sees either no index or a complete one.
     */
    @Volatile private var indices: Map<String, Indice>? = null
    /** Tabla de idiomas del índice: [Indice.idioma] guarda la posición (65535 = ninguno). */
    @Volatile private var idiomas: List<String> = emptyList()
    /** Por "idioma|Q": cada idioma pedido trae sus etiquetas. */
    private val entidades = ConcurrentHashMap<String, JSONObject>()
    /**
     * Keyed by the trimmed route "tv/<id>/season/<n>", which is the exact string `contestar` looks
     * up before matching any route.
     */
    private val temporadas = ConcurrentHashMap<String, JSONObject>()
    /**
     * Keyed by "<tipo>|<plain text>", so searches that differ only in what `Busqueda.plano`
     * removes share one entry.
     */
    private val buscados = ConcurrentHashMap<String, List<ResultadoTvdb>>()

    /** Las columnas del índice de un tipo, ordenadas por relevancia de mayor a menor. */
    class Indice(val n: Int) {
        // Column arrays share the row position: row i is described by q[i], tmdb[i], rel[i] and
        // the rest.
        val q = IntArray(n)
        val tmdb = IntArray(n)
        val rel = IntArray(n)
        /** AAAAMMDD; 0 sin fecha. */
        val fecha = IntArray(n)
        val idioma = IntArray(n)
        val min = IntArray(n)
        val adulto = BooleanArray(n)
        val generos = Array(n) { IntArray(0) }
        // Set after construction, so reading them before they are assigned throws.
        lateinit var porTmdb: PorNumero
        lateinit var porQ: PorNumero
    }

    /** Posición de cada número de una columna (la primera si se repite). */
    class PorNumero(valores: IntArray) {
        /**
         * Sized at twice the row count so the map rarely has to grow while it is filled.
         */
        private val posiciones = HashMap<Int, Int>(valores.size * 2)

        init {
            // putIfAbsent keeps the first row for a repeated value; e.g. values [7, 3, 7] map 7 to
            // 0, not 2.
            valores.forEachIndexed { i, v -> posiciones.putIfAbsent(v, i) }
        }

        operator fun get(numero: Int): Int? = posiciones[numero]
    }

    private fun archivoIndice(): File? = carpeta?.let { File(it, "indice.psl") }

    /** Prepara la carpeta, lee el índice guardado en segundo plano y lo pone al día cada día. */
    fun iniciar(ctx: Context) {
        // Runs before the launch, so `archivoIndice` already has a folder when the background read
        // starts.
        carpeta = File(ctx.filesDir, "libre").apply { mkdirs() }
        FichaTvdb.iniciar(ctx)
        alcance.launch {
            // A failed read is only logged, and the periodic download below still starts in the
            // same coroutine, after the read has finished or failed.
            try { leerIndiceEnSegundoPlano() } catch (e: Exception) { Log.w("PlayerStream", "LIBRE índice: ${e.javaClass.simpleName}") }
            bajarIndicePeriodico()
        }
    }

    /** Lee el índice guardado; null si no lo hay. */
    suspend fun leerIndice(): Map<String, Indice>? = withContext(Dispatchers.IO) {
        // No folder, because `iniciar` has not run, also gives null, the same as a missing file.
        val f = archivoIndice()?.takeIf { it.exists() } ?: return@withContext null
        val (tipos, nombres) = ReglasIndice.INSTANCE.leerPsl1(f.readBytes())
        // The language table is written before `indices`, so a reader that sees the new index
        // through the volatile field also sees its matching table.
        idiomas = nombres
        indices = tipos
        tipos
    }

    /** Baja el índice entero, lo guarda y lo deja en uso. */
    suspend fun bajarIndice() = withContext(Dispatchers.IO) {
        if (INDICE.isEmpty()) return@withContext
        val datos = red.newCall(Request.Builder().url(INDICE).build()).execute().use { r ->
            if (!r.isSuccessful) throw IllegalStateException("HTTP ${r.code}")
            // Any non-2xx status has already thrown above, so the body read here belongs to a
            // successful response.
            r.body!!.bytes()
        }
        // Parsed before anything is written, so a corrupt download throws and leaves the saved
        // file and the in-memory index as they were.
        val (tipos, nombres) = ReglasIndice.INSTANCE.leerPsl1(datos)
        // Written to a ".tmp" sibling and then renamed over the real file, so a write that breaks
        // off midway never sits under the name `leerIndice` reads.
        archivoIndice()?.let { f -> File(f.parentFile, f.name + ".tmp").apply { writeBytes(datos) }.renameTo(f) }
        idiomas = nombres
        indices = tipos
        Log.i("PlayerStream", "LIBRE índice: ${tipos["pelicula"]?.n ?: 0} películas, ${tipos["serie"]?.n ?: 0} series")
    }

    /** El índice por tipo ("pelicula", "serie"): el de memoria, el guardado o uno recién bajado. */
    suspend fun indice(): Map<String, Indice> = indices ?: cerrojo.withLock {
        // Checked again under the lock, so callers that queued behind the first loader reuse its
        // result instead of reading or downloading again. If the download puts no index in place,
        // this throws, and `pedir` turns that into null.
        indices ?: leerIndice() ?: run { bajarIndice(); indices } ?: throw IllegalStateException("Sin índice libre")
    }

    /**
     * An out-of-range position gives "" instead of throwing.
     */
    fun idiomaDe(ind: Indice, i: Int): String = idiomas.getOrNull(ind.idioma[i]) ?: ""

    /** Relevancia (wikis) que equivale a un mínimo de votos de TMDB. */
    fun wikisParaVotos(votos: Int): Int = if (votos <= 0) 0 else ceil(sqrt(votos / 2.0)).toInt()

    /** Posiciones no adultas con fecha de los últimos [dias] días, en orden de relevancia. */
    fun reciente(ind: Indice, dias: Long): IntArray {
        // The range is inclusive at both ends. Undated rows (0) always fall below `desde`, so they
        // are left out.
        val hoy = LocalDate.now()
        val desde = dia(hoy.minusDays(dias))
        val hasta = dia(hoy)
        return (0 until ind.n).filter { !ind.adulto[it] && ind.fecha[it] in desde..hasta }.toIntArray()
    }

    /**
     * E.g. 2024-03-05 → 20240305, the same packing as the `fecha` column, so plain integer
     * comparison orders dates.
     */
    private fun dia(d: LocalDate) = d.year * 10000 + d.monthValue * 100 + d.dayOfMonth

    /** AAAAMMDD como "AAAA-MM-DD"; "" sin fecha. */
    fun fecha(dia: Int?): String {
        if (dia == null || dia <= 0) return ""
        // Missing month or day parts (00) become 01: 20240000 → "2024-01-01", 19990315 →
        // "1999-03-15".
        val a = dia / 10000; val m = dia / 100 % 100; val d = dia % 100
        return "%04d-%02d-%02d".format(a, m.coerceAtLeast(1), d.coerceAtLeast(1))
    }

    /**
     * "es-ES" → "es", "EN" → "en".
     */
    fun corto(idioma: String): String = idioma.substringBefore('-').lowercase()

    // ---------- Wikidata ----------

    /** Las entidades de Wikidata de unos Q, de 50 en 50, con caché. */
    suspend fun entidadesDe(qs: List<Int>, idioma: String): Map<Int, JSONObject> {
        // Entities are cached per short language, because each request asks for labels in that
        // language plus English only.
        val lang = corto(idioma)
        // Only Qs not yet cached are fetched, and duplicates go once, so repeated pages cost no
        // requests.
        val faltan = qs.distinct().filter { !entidades.containsKey("$lang|$it") }
        for (trozo in faltan.chunked(50)) {
            // A failed or non-object reply skips that batch, and its Qs are not cached. They are
            // left out of this result and fetched again on the next call.
            val j = getJson(WIKIDATA, arrayOf(
                "action" to "wbgetentities", "format" to "json", "ids" to trozo.joinToString("|") { "Q$it" },
                "props" to "labels|descriptions|claims|sitelinks", "languages" to "$lang|en",
            )) as? JSONObject ?: continue
            val ents = j.optJSONObject("entities") ?: continue
            // Keys like "Q42" are stored under the number 42; keys that do not parse after the
            // prefix is removed are dropped.
            for (k in ents.keys()) ents.optJSONObject(k)?.let { e -> k.removePrefix("Q").toIntOrNull()?.let { entidades["$lang|$it"] = e } }
        }
        // Built from the caller's list, so a Q that is still missing is left out and does not give
        // a null entry.
        return qs.mapNotNull { q -> entidades["$lang|$q"]?.let { q to it } }.toMap()
    }

    /** La etiqueta solo en [lang], o null. */
    fun etiquetaSolo(entity: JSONObject, lang: String): String? =
        entity.optJSONObject("labels")?.optJSONObject(lang)?.optString("value")?.takeIf { it.isNotEmpty() }

    /** La etiqueta en [lang], si no en inglés, si no cualquiera. */
    fun etiqueta(entity: JSONObject, lang: String): String {
        etiquetaSolo(entity, lang)?.let { return it }
        etiquetaSolo(entity, "en")?.let { return it }
        val l = entity.optJSONObject("labels") ?: return ""
        // Last fallback: the first non-empty label in the order the labels object lists its keys.
        return l.keys().asSequence().firstNotNullOfOrNull { l.optJSONObject(it)?.optString("value")?.takeIf(String::isNotEmpty) } ?: ""
    }

    /** Los valores de una propiedad (el "value" de cada afirmación). */
    fun valores(entity: JSONObject, prop: String): List<Any?> {
        val a = entity.optJSONObject("claims")?.optJSONArray(prop) ?: return emptyList()
        // Claims without a mainsnak datavalue are dropped, so the list can be shorter than the
        // claim array.
        return (0 until a.length()).mapNotNull { a.optJSONObject(it)?.optJSONObject("mainsnak")?.optJSONObject("datavalue")?.opt("value") }
    }

    /** Los Q de una propiedad de tipo elemento. */
    fun items(entity: JSONObject, prop: String): List<Int> =
        valores(entity, prop).mapNotNull { (it as? JSONObject)?.optInt("numeric-id")?.takeIf { n -> n > 0 } }

    /** El primer día (AAAAMMDD) de la primera propiedad con fecha; null sin ninguna. */
    fun diaDe(entity: JSONObject, vararg props: String): Int? {
        for (p in props) {
            // The time string's optional leading '+' and its four-digit year are read as text:
            // "+1999-03-31T00:00:00Z" → 19990331. A year with more digits or a leading '-' does
            // not match and is skipped.
            val dias = valores(entity, p).mapNotNull { v ->
                val t = (v as? JSONObject)?.optString("time") ?: return@mapNotNull null
                Regex("""^[+]?(\d{4})-(\d{2})-(\d{2})""").find(t)?.destructured?.let { (a, m, d) -> a.toInt() * 10000 + m.toInt() * 100 + d.toInt() }
            }
            // The earliest date of the first property that has any wins, and later properties are
            // not looked at.
            dias.minOrNull()?.let { return it }
        }
        return null
    }

    /** Minutos de una cantidad de duración (en minutos u horas); null si no se entiende. */
    fun minutos(v: JSONObject): Int? {
        // "+90" → 90.0. An amount that does not parse gives null before the unit is checked.
        val n = v.optString("amount").removePrefix("+").toDoubleOrNull() ?: return null
        // The unit is the last path segment of the unit URI. One unit is taken as is, one is
        // multiplied by 60 and one is divided by 60 (1.5 → 90, 5400 → 90). Any other unit, or a
        // result of 0, gives null.
        return when (v.optString("unit").substringAfterLast('/')) {
            "Q7727" -> n.toInt()
            "Q25235" -> (n * 60).toInt()
            "Q11574" -> (n / 60).toInt()
            else -> null
        }?.takeIf { it > 0 }
    }

    /** El resumen del artículo de Wikipedia enlazado en [wiki] ("eswiki"), o null. */
    suspend fun resumenDe(entity: JSONObject, wiki: String): String? {
        val titulo = entity.optJSONObject("sitelinks")?.optJSONObject(wiki)?.optString("title")?.takeIf { it.isNotEmpty() } ?: return null
        // "eswiki" → "es", used as the Wikipedia subdomain.
        val lang = wiki.removeSuffix("wiki")
        // Spaces become underscores before URL-encoding, so "La casa" is requested as "La_casa".
        val j = getJson("https://$lang.wikipedia.org/api/rest_v1/page/summary/" +
            URLEncoder.encode(titulo.replace(' ', '_'), "UTF-8"), emptyArray()) as? JSONObject ?: return null
        return j.optString("extract").takeIf { it.isNotBlank() }
    }

    /** Los ids externos de la ficha, como en TMDB. */
    fun externos(entity: JSONObject): JSONObject = JSONObject()
        .put("imdb_id", valores(entity, "P345").firstOrNull()?.toString() ?: JSONObject.NULL)
        .put("tvdb_id", (valores(entity, "P4835") + valores(entity, "P12196")).firstOrNull()?.toString()?.toIntOrNull() ?: JSONObject.NULL)
        .put("wikidata_id", entity.optString("id"))

    /** Los Q que tienen [prop] = [valor], por la búsqueda de Wikidata. */
    suspend fun qPor(prop: String, valor: String): List<Int> = qPorVarias(listOf("$prop=$valor"))

    /** Los Q que cumplen alguna de las condiciones "Pxx=valor". */
    suspend fun qPorVarias(condiciones: List<String>): List<Int> {
        // Avoids a search with an empty "haswbstatement:" condition.
        if (condiciones.isEmpty()) return emptyList()
        val j = getJson(WIKIDATA, arrayOf(
            "action" to "query", "format" to "json", "list" to "search", "srlimit" to "500",
            "srsearch" to "haswbstatement:" + condiciones.joinToString("|"),
        )) as? JSONObject ?: return emptyList()
        val a = j.optJSONObject("query")?.optJSONArray("search") ?: return emptyList()
        // Result titles like "Q42" become 42; titles that do not parse are dropped.
        return (0 until a.length()).mapNotNull { a.optJSONObject(it)?.optString("title")?.removePrefix("Q")?.toIntOrNull() }
    }

    private suspend fun entidadDe(tipo: String, tmdb: Int): JSONObject? {
        val ind = indice()[tipo] ?: return null
        // The index row is preferred. Only a TMDB id missing from the index costs a search, which
        // then takes its first hit.
        val q = ind.porTmdb[tmdb]?.let { ind.q[it] }
            ?: qPor(if (tipo == "pelicula") "P4947" else "P4983", "$tmdb").firstOrNull() ?: return null
        return entidadesDe(listOf(q), "en")[q]
    }

    /** IMDb y TheTVDB de una obra del índice; null si no se encuentra. */
    suspend fun idsExternos(tipo: String, tmdb: Int): Pair<String?, Int?>? {
        val e = entidadDe(tipo, tmdb) ?: return null
        val x = externos(e)
        // optInt on a JSON null gives 0, which the positive check turns into null, like a missing
        // IMDb id that does not start with "tt".
        return x.optString("imdb_id").takeIf { it.startsWith("tt") } to x.optInt("tvdb_id").takeIf { it > 0 }
    }

    /** Todos los IMDb que Wikidata da a la obra. */
    suspend fun imdbsDe(tipo: String, tmdb: Int): Set<String> =
        entidadDe(tipo, tmdb)?.let { e -> valores(e, "P345").map { it.toString() }.filter { it.startsWith("tt") }.toSet() } ?: emptySet()

    /** Tráileres: los de TheTVDB y los de YouTube (P1651) de Wikidata, los del idioma primero. */
    fun videos(entity: JSONObject, tvdb: FichaDeTvdb?, lang: String, idiomaOriginal: String): JSONObject {
        // TheTVDB videos come first, so distinctBy keeps their copy when a Wikidata video shares
        // its key. Wikidata videos are tagged with the original language.
        val todos = (tvdb?.videos.orEmpty() + valores(entity, "P1651").map { VideoLibre(it.toString(), idiomaOriginal) })
            .distinctBy { it.clave }
            .sortedBy { if (it.idioma == lang) 0 else if (it.idioma == idiomaOriginal) 1 else 2 }
        return JSONObject().put("results", JSONArray(todos.map { v ->
            JSONObject().put("key", v.clave).put("site", "YouTube").put("type", "Trailer")
                .put("iso_639_1", v.idioma).put("name", v.nombre)
        }))
    }

    /** Créditos de la ficha: de TheTVDB si los tiene; si no, de Wikidata (reparto, dirección, guion). */
    suspend fun creditos(entity: JSONObject, idioma: String, serie: Boolean, tvdb: FichaDeTvdb): JSONObject {
        val lang = corto(idioma)
        val cast = JSONArray(); val crew = JSONArray(); val creadores = JSONArray()
        if (tvdb.personas.isNotEmpty()) {
            for (p in tvdb.personas) {
                // Person ids are negated, so they cannot collide with positive TMDB ids.
                // `contestar` negates them back into Qs for with_people.
                val o = JSONObject().put("id", -p.id).put("name", p.nombre).put("profile_path", p.foto ?: JSONObject.NULL)
                // Only persona type 3 goes to cast; every other type goes to crew, with its role
                // as the job.
                if (p.tipo == 3) cast.put(o.put("character", p.papel)) else crew.put(o.put("job", p.papel))
            }
        } else {
            // Up to 30 cast, 5 people per job and, for series only, 5 creators, all labelled
            // through one batched `entidadesDe` call.
            val reparto = items(entity, "P161").take(30)
            val oficios = listOf("P57" to "Director", "P58" to "Screenplay", "P86" to "Original Music Composer", "P162" to "Producer")
            val equipo = oficios.flatMap { (p, oficio) -> items(entity, p).take(5).map { it to oficio } }
            val autores = if (serie) items(entity, "P170").take(5) else emptyList()
            val nombres = entidadesDe(reparto + equipo.map { it.first } + autores, idioma)
            // A person whose entity failed to load still shows up, with an empty name.
            fun persona(q: Int) = JSONObject().put("id", -q).put("name", nombres[q]?.let { etiqueta(it, lang) } ?: "")
            reparto.forEach { cast.put(persona(it).put("character", "")) }
            equipo.forEach { (q, oficio) -> crew.put(persona(q).put("job", oficio)) }
            autores.forEach { creadores.put(persona(it)) }
        }
        return JSONObject().put("cast", cast).put("crew", crew).also { if (serie) it.put("created_by", creadores) }
    }

    /** Las temporadas de TheTVDB como las de TMDB: {"seasons": [{season_number, episodes}]}; null sin capítulos. */
    suspend fun capitulosDe(q: Int, entity: JSONObject, tvdb: FichaDeTvdb, idioma: String, estricto: Boolean): JSONObject? {
        if (!tvdb.hay) return null
        // TheTVDB chapters are grouped by season number and the seasons sorted; `q` is used only
        // in the "_libre" tag.
        val caps = FichaTvdb.capitulos(tvdb.id, idioma, estricto) ?: return null
        val seasons = JSONArray()
        for ((n, eps) in caps.groupBy { it.temporada }.toSortedMap()) {
            // Season 0 is named "Especiales". The season air date is the earliest non-empty
            // chapter date, or "" if none has one.
            seasons.put(JSONObject().put("season_number", n).put("name", if (n == 0) "Especiales" else "Temporada $n")
                .put("air_date", eps.mapNotNull { it.fecha.ifEmpty { null } }.minOrNull() ?: "")
                .put("episodes", JSONArray(eps.sortedBy { it.numero }.map { c ->
                    JSONObject().put("id", c.id).put("season_number", c.temporada).put("episode_number", c.numero)
                        .put("name", c.titulo).put("overview", c.sinopsis).put("still_path", c.imagen ?: JSONObject.NULL)
                        .put("runtime", c.minutos).put("air_date", c.fecha)
                })))
        }
        // Only the "_libre" tag uses `q`; `fichaTvdb` passes 0 here.
        return JSONObject().put("seasons", seasons).put("_libre", "Q$q")
    }

    /** Pone las temporadas en la ficha (sin sus capítulos) y guarda cada una para "tv/id/season/n". */
    fun ponerTemporadas(json: JSONObject, lista: List<JSONObject>) {
        // Cache keys use this id, so a later "tv/<id>/season/<n>" route finds the season only when
        // it matches the id in the route.
        val id = json.optInt("id")
        val resumen = JSONArray()
        for (t in lista) {
            val n = t.optInt("season_number")
            // Each season is stored whole, with its episodes, while the record keeps only the
            // summary built below.
            temporadas["tv/$id/season/$n"] = t
            val eps = t.optJSONArray("episodes")?.length() ?: 0
            resumen.put(JSONObject().put("season_number", n).put("name", t.optString("name"))
                .put("air_date", t.optString("air_date")).put("episode_count", eps))
        }
        // Season 0 is left out of both counts: seasons 0, 1 and 2 with 3, 10 and 8 chapters give 2
        // seasons and 18 episodes.
        json.put("seasons", resumen)
            .put("number_of_seasons", lista.count { it.optInt("season_number") > 0 })
            .put("number_of_episodes", lista.filter { it.optInt("season_number") > 0 }.sumOf { it.optJSONArray("episodes")?.length() ?: 0 })
    }

    // ---------- TheTVDB ----------

    /** Ficha de una obra que solo está en TheTVDB (id negativo). */
    suspend fun fichaTvdb(tipo: String, tmdb: Int, idioma: String, anadir: String?, soloParte: Boolean): JSONObject? {
        val movie = tipo == "pelicula"
        // A lookup that finds nothing returns an empty object, not null.
        val t = FichaTvdb.traer("${if (movie) "movie" else "tv"}/$tmdb", Tvdb.idiomaDe(corto(idioma))).takeIf { it.hay } ?: return JSONObject()
        // Title fallback: the asked-language title, then the English one, then the original.
        val titulo = t.titulo ?: t.tituloEn ?: t.original
        val json = JSONObject().put("id", tmdb).put("overview", t.sinopsis ?: t.sinopsisEn ?: "")
            .put("vote_average", 0).put("vote_count", 0).put("popularity", 0.0)
            .put("genres", JSONArray(Generos.deLaFichaLibre(tipo, t.generos, emptyList()).map {
                JSONObject().put("id", it).put("name", GenerosTmdb.nombre(tipo, it, idioma).orEmpty())
            }))
            .put("original_language", t.idiomaOriginal).put("_tvdb", t.id)
        if (movie) json.put("title", titulo).put("original_title", t.original.ifEmpty { titulo }).put("release_date", t.fecha)
            .also { if (t.minutos > 0) it.put("runtime", t.minutos) }
        else {
            json.put("name", titulo).put("original_name", t.original.ifEmpty { titulo }).put("first_air_date", t.fecha)
                .put("status", if (t.acabada) "Ended" else "Returning Series")
            // With `soloParte` the seasons are skipped, so no season routes are cached for this id
            // by this call.
            if (!soloParte) capitulosDe(0, JSONObject(), t, idioma, false)?.optJSONArray("seasons")
                ?.let { a -> ponerTemporadas(json, (0 until a.length()).map { a.getJSONObject(it) }) }
        }
        // `anadir` is split on commas. When both credit keys are asked for, only
        // "aggregate_credits" is filled.
        val anadirSet = anadir.orEmpty().split(',').toSet()
        if (anadirSet.any { it == "credits" || it == "aggregate_credits" })
            json.put(if ("aggregate_credits" in anadirSet) "aggregate_credits" else "credits", creditos(JSONObject(), idioma, !movie, t))
        if ("videos" in anadirSet) json.put("videos", videos(JSONObject(), t, corto(idioma), t.idiomaOriginal))
        // An empty IMDb id becomes JSON null; the TheTVDB id is always set.
        if ("external_ids" in anadirSet) json.put("external_ids", JSONObject().put("imdb_id", t.imdb.ifEmpty { null } ?: JSONObject.NULL).put("tvdb_id", t.id))
        return json
    }

    /** Un resultado de la búsqueda de TheTVDB: [tmdb] 0 si TheTVDB no lo enlaza; [nombres] por idioma. */
    data class ResultadoTvdb(
        val tipo: String, val tmdb: Int, val tvdb: Int, val nombre: String, val nombres: Map<String, String>,
        val anio: String, val cartel: String?, val sinopsis: Map<String, String>,
    )

    private fun mapa(o: JSONObject?): Map<String, String> =
        o?.keys()?.asSequence()?.associateWith { o.optString(it) }?.filterValues { it.isNotEmpty() } ?: emptyMap()

    /** Búsqueda en TheTVDB ("movie", "tv" o "multi"); la respuesta se recuerda por texto y tipo. */
    suspend fun buscarEnTvdb(texto: String, tipo: String = "multi"): List<ResultadoTvdb> {
        val k = "$tipo|${Busqueda.plano(texto)}"
        // Empty results are cached too, so a search that found nothing is not sent again.
        buscados[k]?.let { return it }
        val tipos = if (tipo == "multi") listOf("movie", "tv") else listOf(tipo)
        // "multi" searches movies and then series, so film results come first in the list.
        val out = tipos.flatMap { t ->
            Tvdb.buscar(texto, if (t == "movie") "movie" else "series").map { r ->
                ResultadoTvdb(
                    if (t == "movie") "pelicula" else "serie",
                    FichaTvdb.tmdbDeRemotos(r.optJSONArray("remote_ids")),
                    r.optString("tvdb_id").toIntOrNull() ?: 0,
                    r.optString("name"), mapa(r.optJSONObject("translations")),
                    r.optString("year"), r.optString("image_url").ifEmpty { null }, mapa(r.optJSONObject("overviews")),
                )
            }
        }
        buscados[k] = out
        return out
    }

    /** Si esa búsqueda de TheTVDB ya se hizo. */
    fun buscadoEnTvdb(texto: String, tipo: String): Boolean = buscados.containsKey("$tipo|${Busqueda.plano(texto)}")

    /** Un resultado de TheTVDB con la forma de uno de TMDB (id negativo si TheTVDB no da el de TMDB). */
    fun resultadoDeTvdb(r: ResultadoTvdb, idioma: String, conTipo: Boolean): JSONObject {
        val peli = r.tipo == "pelicula"
        val lang = Tvdb.idiomaDe(corto(idioma))
        // Works without a TMDB link get the negated TheTVDB id, e.g. tvdb 81189 → id -81189, the
        // same form `fichaTvdb` is asked for.
        val o = JSONObject().put("id", if (r.tmdb > 0) r.tmdb else -r.tvdb)
            .put(if (peli) "title" else "name", r.nombres[lang] ?: r.nombre)
            .put(if (peli) "release_date" else "first_air_date", r.anio)
            .put("poster_path", r.cartel ?: JSONObject.NULL)
            .put("overview", r.sinopsis[lang] ?: r.sinopsis["eng"] ?: "")
            .put("vote_count", 0).put("popularity", 0.0)
        if (conTipo) o.put("media_type", if (peli) "movie" else "tv")
        return o
    }

    // ---------- El espejo ----------

    /** Descubrir sobre el índice con los parámetros de TMDB; [personas] = Q de obras en las que están. */
    fun filtrarYa(ind: Indice, tipo: String, p: Map<String, String>, personas: Set<String>?): List<Int> {
        val con = p["with_genres"]?.takeIf { it.isNotEmpty() }
        // A comma means every listed genre must match, while '|' means any one; "28,12" needs
        // both, "28|12" either.
        val todosG = con?.contains(',') == true
        val conIds = con?.split(',', '|')?.mapNotNull { it.trim().toIntOrNull() }.orEmpty()
        val sinIds = p["without_genres"]?.split(',', '|')?.mapNotNull { it.trim().toIntOrNull() }.orEmpty()
        // Takes the first query key that contains "date" and ends with the suffix, e.g.
        // "primary_release_date.gte=2020-01-01" → 20200101. A malformed date throws, and `pedir`
        // then answers null.
        fun dia(k: String) = p.entries.firstOrNull { it.key.endsWith(k) && it.key.contains("date") }?.value
            ?.let { LocalDate.parse(it.take(10)) }?.let(::dia)
        val desde = dia(".gte"); val hasta = dia(".lte")
        // TMDB vote minimums are turned into a relevance floor with `wikisParaVotos`.
        val minRel = wikisParaVotos(p["vote_count.gte"]?.toDoubleOrNull()?.toInt() ?: 0)
        val lengua = p["with_original_language"]
        val adultos = p["include_adult"] == "true"
        // With an upper date bound, undated rows (0) fail the 1..hasta check, but with only a
        // lower bound they already fall below it.
        val pos = (0 until ind.n).filter { i ->
            (adultos || !ind.adulto[i]) && ind.rel[i] >= minRel &&
                (desde == null || ind.fecha[i] >= desde) && (hasta == null || (ind.fecha[i] in 1..hasta)) &&
                (lengua == null || idiomaDe(ind, i) == lengua) &&
                (conIds.isEmpty() || if (todosG) conIds.all { it in ind.generos[i] } else conIds.any { it in ind.generos[i] }) &&
                sinIds.none { it in ind.generos[i] } &&
                (personas == null || "Q${ind.q[i]}" in personas)
        }
        val orden = p["sort_by"].orEmpty()
        return when {
            // Date sorts use `FechaComparator`, reversed for ".desc". Any other ".asc" sort
            // reverses the index order, and everything else keeps it.
            orden.startsWith("primary_release_date") || orden.startsWith("first_air_date") ->
                pos.sortedWith(FechaComparator(ind)).let { if (orden.endsWith(".desc")) it.reversed() else it }
            orden.endsWith(".asc") -> pos.reversed()
            else -> pos
        }
    }

    /** Una fila del índice como resultado de TMDB, con la etiqueta de Wikidata. */
    private fun resultado(ind: Indice, i: Int, tipo: String, entity: JSONObject?, lang: String): JSONObject {
        val peli = tipo == "pelicula"
        // Relevance is reported as both vote_count and popularity, while vote_average and overview
        // stay empty.
        return JSONObject().put("id", ind.tmdb[i])
            .put(if (peli) "title" else "name", entity?.let { etiqueta(it, lang) } ?: "")
            .put(if (peli) "release_date" else "first_air_date", fecha(ind.fecha[i]))
            .put("genre_ids", JSONArray(ind.generos[i].toList()))
            .put("vote_count", ind.rel[i]).put("popularity", ind.rel[i].toDouble()).put("vote_average", 0)
            .put("original_language", idiomaDe(ind, i)).put("adult", ind.adulto[i])
            .put("media_type", if (peli) "movie" else "tv").put("overview", "")
    }

    private suspend fun pagina(ind: Indice, tipo: String, posiciones: List<Int>, q: Map<String, String>, idioma: String): JSONObject {
        // Page numbers below 1 are clamped to 1. Page 3 skips 40 positions and takes the next 20.
        val pag = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val trozo = posiciones.drop((pag - 1) * POR_PAGINA).take(POR_PAGINA)
        // Only the current page's rows are labelled, so one Wikidata batch covers a whole page of
        // 20.
        val ents = entidadesDe(trozo.map { ind.q[it] }, idioma)
        return JSONObject().put("page", pag)
            .put("results", JSONArray(trozo.map { resultado(ind, it, tipo, ents[ind.q[it]], corto(idioma)) }))
            .put("total_results", posiciones.size)
            .put("total_pages", (posiciones.size + POR_PAGINA - 1) / POR_PAGINA)
    }

    /** Contesta una ruta de TMDB con lo libre; null si no se sabe o falla. */
    suspend fun pedir(ruta: String, idioma: String, q: Map<String, String>): JSONObject? = try {
        // coroutineScope gives `contestar` a scope to pass on to `fichaLibre`, and it waits for
        // every child before returning.
        coroutineScope { contestar(this, ruta.trim('/'), idioma, q) }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it reaches the caller instead of being logged and turned
        // into null.
        throw e
    } catch (e: Exception) {
        Log.w("PlayerStream", "LIBRE $ruta: ${e.javaClass.simpleName}")
        null
    }

    private suspend fun contestar(scope: CoroutineScope, ruta: String, idioma: String, q: Map<String, String>): JSONObject? {
        val partes = ruta.split('/')
        val tipoDe = { m: String -> if (m == "movie") "pelicula" else "serie" }
        // Cached season routes are answered before any route matching.
        temporadas[ruta]?.let { return it }
        when {
            partes.size == 2 && partes[0] == "discover" -> {
                val tipo = tipoDe(partes[1])
                val ind = indice()[tipo] ?: return null
                // The first of with_people, with_cast or with_crew is used. Person ids are negated
                // Qs, so -1234 becomes "Q1234" for each role property in
                // `ParecidasLibres.PAPELES`.
                val gente = (q["with_people"] ?: q["with_cast"] ?: q["with_crew"])?.split(',', '|')?.mapNotNull { it.trim().toIntOrNull() }
                val pos = if (gente.isNullOrEmpty()) filtrarYa(ind, tipo, q, null)
                    else filtrarConPersonas(ind, tipo, q, qPorVarias(gente.flatMap { g -> ParecidasLibres.PAPELES.map { "${it.first}=Q${-g}" } }).map { "Q$it" }.toSet())
                return pagina(ind, tipo, pos, q, idioma)
            }
            partes[0] == "trending" || (partes.size == 2 && partes[1] in setOf("popular", "now_playing", "on_the_air", "top_rated")) -> {
                // "trending/all" asks both types; "trending/movie" or "trending/tv" asks one;
                // "movie/popular" takes its type from the first part.
                val tipos = when (partes.getOrNull(1)) { "movie" -> listOf("pelicula"); "tv" -> listOf("serie"); "all" -> listOf("pelicula", "serie"); else -> listOf(tipoDe(partes[0])) }
                val nombre = if (partes[0] == "trending") "trending" else partes[1]
                val ind = indice()
                val paginas = tipos.map { tipo ->
                    val i = ind[tipo] ?: return null
                    @Suppress("UNCHECKED_CAST")
                    val pos = (posicionesDe(nombre, i) as IntArray).toList()
                    pagina(i, tipo, pos, q, idioma)
                }
                // trending/all: the series page goes after the films page of the same number, as one page.
                return paginas.reduce { a, b ->
                    val r = b.getJSONArray("results"); for (k in 0 until r.length()) a.getJSONArray("results").put(r.get(k))
                    // The totals add up, but the page count is the larger of the two, since both
                    // pages share one page number.
                    a.put("total_results", a.getInt("total_results") + b.getInt("total_results"))
                        .put("total_pages", maxOf(a.getInt("total_pages"), b.getInt("total_pages")))
                }
            }
            partes[0] == "find" && partes.size == 2 -> {
                // The IMDb id is looked up in Wikidata first, then each type's index finds rows by
                // Q. Qs missing from an index are dropped.
                val qs = qPor("P345", partes[1])
                val out = JSONObject()
                for ((tipo, campo) in listOf("pelicula" to "movie_results", "serie" to "tv_results")) {
                    val ind = indice()[tipo]
                    val filas = if (ind == null) emptyList() else qs.mapNotNull { ind.porQ[it] }
                    val ents = if (ind == null) emptyMap() else entidadesDe(filas.map { ind.q[it] }, idioma)
                    // When the index is null, `filas` is empty, so the map body never runs.
                    out.put(campo, JSONArray(filas.map { resultado(ind!!, it, tipo, ents[ind.q[it]], corto(idioma)) }))
                }
                return out
            }
            partes[0] == "genre" && partes.size >= 2 -> {
                val tipo = tipoDe(partes[1])
                return JSONObject().put("genres", JSONArray(GenerosTmdb.lista(tipo).map {
                    JSONObject().put("id", it).put("name", GenerosTmdb.nombre(tipo, it, idioma).orEmpty())
                }))
            }
            partes[0] == "search" -> {
                val texto = q["query"].orEmpty()
                // A missing second part or "multi" both search every type.
                val tipo = partes.getOrNull(1)?.takeIf { it != "multi" } ?: "multi"
                val res = buscarEnTvdb(texto, tipo).map { resultadoDeTvdb(it, idioma, true) }
                return JSONObject().put("page", 1).put("results", JSONArray(res)).put("total_results", res.size).put("total_pages", 1)
            }
            (partes[0] == "movie" || partes[0] == "tv") && partes.size >= 2 -> {
                val tipo = tipoDe(partes[0])
                val tmdb = partes[1].toIntOrNull() ?: return null
                when (partes.getOrNull(2)) {
                    // A null third part means the full record, with any append_to_response extras.
                    null -> return fichaLibre(scope, tmdb, tipo, idioma, q["append_to_response"], false)
                    "season" -> {
                        // Called only for its effect on the season cache; its answer is thrown
                        // away.
                        fichaLibre(scope, tmdb, tipo, idioma, null, false)
                        // A missing season number gives the key ".../season/null", which never
                        // matches, so the answer is null.
                        return temporadas["tv/$tmdb/season/${partes.getOrNull(3)}"]
                    }
                    "external_ids" -> return entidadDe(tipo, tmdb)?.let(::externos)
                    "videos" -> return fichaLibre(scope, tmdb, tipo, idioma, "videos", true)?.optJSONObject("videos")
                    "credits", "aggregate_credits" -> return fichaLibre(scope, tmdb, tipo, idioma, partes[2], true)?.optJSONObject(partes[2])
                    "similar", "recommendations" -> {
                        val ind = indice()[tipo] ?: return null
                        val fila = ind.porTmdb[tmdb] ?: return null
                        val e = entidadesDe(listOf(ind.q[fila]), idioma)[ind.q[fila]]
                        val peso = LinkedHashMap<Int, Double>()
                        // Each person keeps the highest weight among the roles they appear in, and
                        // each role takes at most its own limit of people.
                        if (e != null) for ((prop, w, tope) in ParecidasLibres.PAPELES) items(e, prop).take(tope).forEach { peso[it] = maxOf(peso[it] ?: 0.0, w) }
                        val pares = coroutineScope { personasEnComunHalladas(peso) }
                        @Suppress("UNCHECKED_CAST")
                        val extra = ParecidasLibres.sumar(peso, pares as List<Pair<Int, List<Int>>>, { ind.porQ[it] }, fila)
                        // The ranked positions are paged like any list route, so "page" works here
                        // too.
                        return pagina(ind, tipo, posSimilares(fila, ind, extra), q, idioma)
                    }
                }
            }
        }
        // Routes matched by no branch, or matched with an unknown subpath, fall through to null.
        return null
    }
}
