package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.FalloAddon
import com.zaldetec.nativa.datos.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient
import org.json.JSONObject
import com.zaldetec.nativa.datos.Idiomas
import com.zaldetec.nativa.datos.Parental
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import android.content.Context
import com.zaldetec.nativa.addons.local.LocalFichas
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import com.zaldetec.nativa.datos.RecorteFichas
import kotlinx.coroutines.sync.withLock
import com.zaldetec.nativa.datos.Comunes
import java.util.regex.Pattern
import com.zaldetec.nativa.ui.Rendimiento
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import android.os.SystemClock
import com.zaldetec.nativa.datos.Pieza
import com.zaldetec.nativa.datos.Recorte
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import java.time.LocalDate
import kotlinx.coroutines.launch
import java.io.Writer
import org.json.JSONTokener

/**
 * Cliente de The Movie Database con su caché de fichas.
 */
object Tmdb {
    // debug.playerstream.tmdb, when set, is the one server that stands for TMDB's API and images (this machine in tests and trials).
    private val servidor: String? get() = runCatching { Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, "debug.playerstream.tmdb") as String }.getOrNull()?.ifEmpty { null }
    internal val API: String get() = (servidor ?: "https://api.themoviedb.org") + "/3/"
    internal val SERVIDOR_IMAGENES: String get() = servidor ?: "https://image.tmdb.org"
    private val IMAGENES: String get() = "$SERVIDOR_IMAGENES/t/p/"

    // Vigencia de las fichas guardadas (segundos).
    private const val LIBRE_EN_EMISION = 12L * 3600
    private const val EN_EMISION_DURA = 12L * 3600
    private const val TVDB_DURA = 72L * 3600
    private const val ADDON_SIN_FICHA = 3600L
    private const val ADDON_CAIDO_MS = 30_000L   // tiempo que un addon que no contesta se deja sin preguntar
    const val DESTACADA_VOTOS = 20 // mínimo de votos para considerar una ficha


    internal var red = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    internal val fichas = Fichas()

    private var archivo: File? = null
    @Volatile private var cargado = false
    @Volatile private var sucio = false
    @Volatile var ultimoTotal = 0
    @Volatile private var sinRecortarHasta = 0L
    private const val USOS = "tmdb_usos.tsv"

    private val generos = HashMap<String, Map<Int, String>>()

    @Volatile var deInicio: () -> Set<String> = { emptySet() }
    @Volatile var protegidasDeOtros: () -> Set<String> = { emptySet() }

    private val CLASES = listOf("Trailer", "Teaser", "Clip", "Featurette", "Opening Credits")
    private val idiomasDeTrailer = ConcurrentHashMap<String, Pair<String, String>>()
    // Títulos de episodio que solo dicen su número ("Episodio 5", "Folge 3"...).
    private val NOMBRE_GENERICO = Regex("(?i)(episodio|episode|\u00e9pisode|epis\u00f3dio|folge|cap[i\u00ed]tulo)\\s*\\d+")
    private val deTvdb = ConcurrentHashMap<String, Mutex>()

    /**
     * With no mark the value is 0, so an addon is never down until it fails once.
     */
    private fun caido(clave: String) = (addonCaido[clave] ?: 0L) > System.currentTimeMillis()
    private fun apuntarCaido(clave: String) {
        // An addon that fails at time t is skipped until t + 30 s, and the next failure moves the
        // mark forward again.
        addonCaido[clave] = System.currentTimeMillis() + ADDON_CAIDO_MS
    }

    // Añade los resultados de búsqueda aún no vistos de películas, series y personas,
    // con lo que se parece su título al texto buscado.
    private fun buscarJuntar(
        vistos: HashSet<String>,
        hallados: ArrayList<Pair<JSONObject, Double>>,
        texto: String,
        respuestas: List<JSONObject?>
    ) {
        for (respuesta in respuestas) {
            val resultados = respuesta?.optJSONArray("results") ?: continue
            for (i in 0 until resultados.length()) {
                val resultado = resultados.getJSONObject(i)
                val tipo = resultado.optString("media_type")
                if (listOf("movie", "tv", "person").contains(tipo) &&
                    vistos.add(tipo + "/" + resultado.optLong("id"))) {
                    val titulo = resultado.optString("title").ifEmpty { resultado.optString("name") }
                    val original = resultado.optString("original_title").ifEmpty { resultado.optString("original_name") }
                    hallados.add(Pair(resultado, Busqueda.parecido(texto, titulo, original)))
                }
            }
        }
    }

    private fun contarDelAddon(ficha: JSONObject, temporadas: List<Int>, capitulos: Int): JSONObject {
        // With no seasons the ficha is left as it was. The episode count is written only when
        // positive, so a zero never overwrites it.
        if (temporadas.isNotEmpty()) {
            ficha.put("number_of_seasons", temporadas.size)
            if (capitulos > 0) ficha.put("number_of_episodes", capitulos)
        }
        return ficha
    }

    // La ficha guardada de un addon, si es de ese proveedor y sigue vigente.
    private fun deAddonAlDiaVigente(clave: String, prov: String, id: String): JSONObject? {
        val ficha = fichas.get(clave)
        if (ficha != null && ficha.optString("_prov") == prov) {
            // A stored addon ficha is thrown away if the fill setting has changed since it was
            // saved. An old ficha without "_rel" counts as saved with fill on. When "id" is null
            // it lasts 1 h, while airing 12 h, and otherwise 72 h.
            if (ficha.optBoolean("_rel", true) == Proveedores.relleno(tipoDatos("tv/$id")) &&
                System.currentTimeMillis() / 1000 - ficha.optLong("_cuando") <
                (if (ficha.isNull("id")) ADDON_SIN_FICHA else if (enEmision(id)) EN_EMISION_DURA else TVDB_DURA)) {
                return ficha
            }
        }
        return null
    }

    private fun deSoloAnime(clave: String, claveTmdb: String) =
        DeAddon.soloAnime(Proveedores.prefijosDe(
            clave, if (claveTmdb.startsWith("movie/")) "movie" else "series"))

    /** La ficha con los metadatos de su addon encima; null si no tiene addon,
     * si está caído o si no contesta. */
    private suspend fun deSuAddon(claveTmdb: String, ficha: JSONObject): JSONObject? {
        val idAddon = addonDe(claveTmdb, ficha) ?: return null
        val t = tipoDatos(claveTmdb, ficha)
        val name = Addons.estado(idAddon)?.manifiesto?.optString("name")
            ?.takeIf { it.isNotEmpty() } ?: Addons.sitio(idAddon)
        // The down check comes before any request, so a down addon costs no network time.
        if (caido(idAddon)) return null
        val meta = try {
            metaDeAddon(idAddon, claveTmdb, ficha)
        } catch (e: FalloAddon) {
            // Caído: va lo nuestro, y no se le vuelve a preguntar enseguida.
            Log.w("PlayerStream", "Metadatos: $name no contesta ($claveTmdb: ${e.message}); va lo nuestro y se vuelve a intentar en ${ADDON_CAIDO_MS / 1000} s")
            apuntarCaido(idAddon)
            return null
        } catch (e: IllegalStateException) {
            // Sin id de IMDb (TMDB no contesta): va lo nuestro.
            return null
        }
        val resultado: JSONObject
        if (meta == null) {
            Log.i("PlayerStream", "Metadatos: $claveTmdb no está en $name (va lo nuestro)")
            // A copy made through toString, so the "_prov" written on return never touches the
            // ficha that was passed in.
            resultado = JSONObject(ficha.toString())
        } else {
            resultado = DeAddon.sobreLaFicha(ficha, meta, claveTmdb.startsWith("movie/"),
                Proveedores.relleno(t), name, idiomaCorto)
            // En series, el número de temporadas y de episodios sale de lo que trae el addon.
            if (claveTmdb.startsWith("tv/")) {
                if (!deSoloAnime(idAddon, claveTmdb)) {
                    val mapa = DeAddon.temporadas(meta)
                    // Season 0 is left out. For example, seasons {0: 3, 1: 10, 2: 8} give 2
                    // seasons and 18 episodes.
                    val reales = mapa.keys.filter { it > 0 }
                    val total = reales.sumOf { mapa[it]?.length() ?: 0 }
                    contarDelAddon(resultado, reales, total)
                } else {
                    // Anime: el recuento guardado de sus entradas, si es de este addon.
                    val ent = fichas.get("deaddon:" + claveTmdb.substringAfter('/'))
                    val temporadas = ent?.optJSONArray("temporadas")
                    // The stored anime count is reused only when it came from this same addon and
                    // has an id.
                    if (ent != null && temporadas != null &&
                        ent.optString("_prov") == Proveedores.idCorto(idAddon) &&
                        !ent.isNull("id")) {
                        val tempLista = ArrayList<Int>()
                        for (i in 0 until temporadas.length()) tempLista.add(temporadas.getInt(i))
                        contarDelAddon(resultado, tempLista, ent.optInt("capitulos"))
                    }
                }
            }
        }
        // This "_prov" is what deAddonAlDiaVigente compares against the provider on the next read.
        return resultado.put("_prov", Proveedores.idCorto(idAddon))
    }

    // En emisión ⇔ su ficha no indica "Ended".
    private fun enEmision(clave: String) = fichas.get("tv/$clave")?.optString("status") != "Ended"

    private fun deTvdbAlDiaVigente(clave: String, id: String): JSONObject? {
        val ficha = fichas.get(clave) ?: return null
        // With >=, a ficha exactly at its age limit already counts as stale.
        if (System.currentTimeMillis() / 1000 - ficha.optLong("_cuando") >=
            (if (enEmision(id)) EN_EMISION_DURA else TVDB_DURA)) return null
        return ficha
    }

    /** Versión de las fichas en caché: crece con cada poner(). */
    @Volatile var cambios = 0L
        private set
    /** Tamaño del tmdb.json que persistimos la última vez. */
    @Volatile var tamanoArchivo = 0L
        private set
    
    /** Escribe tmdb.json y, si hay claves de inicio, también tmdb_inicio.json con esas fichas y sus logos. */
    private fun escribirArchivo(archivo: File) {
        val tmp = File(archivo.parentFile, "tmdb.json.tmp")
        java.io.BufferedWriter(java.io.OutputStreamWriter(java.io.FileOutputStream(tmp), Charsets.UTF_8), 8192)
            .use { fichas.escribir(it) }
        // If the start-key supplier throws, the start file is simply not written this time;
        // tmdb.json is already on disk.
        val iniciar = try { deInicio().toList() } catch (_: Exception) { emptyList() }
        if (iniciar.isNotEmpty()) {
            val io = File(archivo.parentFile, "tmdb_inicio.json.tmp")
            java.io.BufferedWriter(java.io.OutputStreamWriter(java.io.FileOutputStream(io), Charsets.UTF_8), 8192).use { out ->
                out.write("{")
                var primera = true
                val claves = ArrayList<String>(iniciar.size * 2)
                // Each start key is paired with its "logo:" key, so the start file carries both
                // the fiche and its logo.
                iniciar.forEach { claves.add(it); claves.add("logo:$it") }
                claves.forEach { clave ->
                    val texto = fichas.texto(clave) ?: return@forEach
                    // The comma goes only before entries after the first one written; if no key
                    // has text, the file is just "{}".
                    if (!primera) out.write(","); primera = false
                    out.write(JSONObject.quote(clave)); out.write(":"); out.write(texto)
                }
                out.write("}")
            }
            io.renameTo(File(archivo.parentFile, "tmdb_inicio.json"))
        }
        // Measured before the rename, because after a successful rename `tmp` no longer exists and
        // its length would read as 0.
        tamanoArchivo = tmp.length()
        tmp.renameTo(archivo)
    }
    
    /** Firma del catálogo guardado: idioma y, si los hay, los carteles elegidos. */
    private fun firma(): String {
        val car = Idiomas.carteles()
        return idioma + (if (car.isNotEmpty()) "|carteles:$car" else "")
    }
    
    /** Firma del modo libre: marca de versión + idioma. */
    private fun firmaLibre() = "tvdb3|$idioma"
    
    /** Estampa una ficha con su firma y la hora. */
    private fun firmarLibre(json: JSONObject): JSONObject {
        // This only stamps fiches in free mode; otherwise it leaves the JSON unchanged. "_cuando"
        // is in seconds, as `reciente` expects.
        if (esLibre) json.put("_libre_v", firmaLibre()).put("_cuando", System.currentTimeMillis() / 1000)
        return json
    }
    
    private fun guardarUsos(archivo: File) {
        // Se escribe en un `.tmp` y se renombra; si el rename falla, se borra el destino y se reintenta.
        try {
            val tmp = File(archivo.parentFile, "tmdb_usos.tsv.tmp")
            java.io.BufferedWriter(java.io.OutputStreamWriter(java.io.FileOutputStream(tmp), Charsets.UTF_8), 8192).use { fichas.escribirUsos(it) }
            if (!tmp.renameTo(File(archivo.parentFile, "tmdb_usos.tsv"))) { File(archivo.parentFile, "tmdb_usos.tsv").delete(); tmp.renameTo(File(archivo.parentFile, "tmdb_usos.tsv")) }
        } catch (_: Exception) { }
    }

    /** El id con el que el addon de un proveedor responde para nuestro TMDb, o null. */
    private suspend fun idEnElAddon(addon: String, clave: String, json: JSONObject?): String? {
        val movie = clave.startsWith("movie/")
        // For example, "movie/603/..." gives "603".
        val tmdb = clave.substringAfter('/').substringBefore('/')
        val imdb = imdbDe(clave, json)
        return DeAddon.idPara(Proveedores.prefijosDe(addon, if (movie) "movie" else "series"), tmdb, imdb)
    }
    
    /** Entradas del addon que corresponden al mismo id de IMDb que la ficha. */
    internal suspend fun idsDeAnime(addon: String, clave: String, json: JSONObject?): Collection<EntradaAnime> =
        coroutineScope { buscarIdsDeAnime(clave, json, addon).filterIsInstance<EntradaAnime>() }
    
    /** Las metas de anime del addon para la clave, hasta 40. */
    private suspend fun entradasDeAnime(addon: String, clave: String, json: JSONObject?): List<JSONObject> =
        coroutineScope { TmdbEntradasDeAnime2(addon, clave, json ?: JSONObject()).invoke(this) }.filterIsInstance<JSONObject>()

    internal suspend fun imdbDe(clave: String, json: JSONObject?): String? {
        val serie = !clave.startsWith("movie/")
        val tmdb = clave.substringAfter('/').substringBefore('/')
        // The IMDb id is looked up in order: top-level imdb_id, then external_ids, then a network
        // request. Only values starting with "tt" count.
        json?.optString("imdb_id")?.takeIf { it.startsWith("tt") }?.let { return it }
        json?.optJSONObject("external_ids")?.optString("imdb_id")
            ?.takeIf { it.startsWith("tt") }?.let { return it }
        // A missing response throws instead of returning null. A response without a "tt" id
        // returns null.
        val ext = pedir("${if (serie) "tv" else "movie"}/$tmdb/external_ids", emptyArray())
            ?: error("Sin respuesta al pedir su id de IMDb.")
        val id = ext.optString("imdb_id")
        return if (id.startsWith("tt")) id else null
    }

    /** La meta del addon para la ficha: por su id propio o, en addons solo de anime, por la entrada más antigua. */
    private suspend fun metaDeAddon(addon: String, clave: String, json: JSONObject?): JSONObject? {
        if (!deSoloAnime(addon, clave)) {
            val id = idEnElAddon(addon, clave, json) ?: return null
            return Addons.meta(addon, if (clave.startsWith("movie/")) "movie" else "series", id) as? JSONObject
        }
        // `desde` is compared as text, so "1998" sorts before "2003", and entries without
        // releaseInfo ("9999") come last.
        val anime = idsDeAnime(addon, clave, json).minByOrNull { it.desde } ?: return null
        return Addons.meta(addon, anime.tipo, anime.id) as? JSONObject
    }

    /** Pide a la vez todas las temporadas que la ficha de la serie declara. */
    private suspend fun nuestrasTemporadas(clave: String): List<JSONObject> = coroutineScope {
        // Without a stored fiche or "seasons" this returns an empty list. Seasons whose request
        // fails are dropped, so the result can be shorter than declared.
        val temporadas = fichas.get(clave)?.optJSONArray("seasons") ?: return@coroutineScope emptyList()
        (0 until temporadas.length()).mapNotNull { temporadas.optJSONObject(it) }
            .map { t -> async { pedir("$clave/season/${t.optInt("season_number")}", emptyArray()) as? JSONObject } }
            .awaitAll()
            .filterNotNull()
    }

    private suspend fun pedirDescubrir(tipo: String, filtros: Map<String, Any?>, pagina: Int): JSONObject? {
        // This copy keeps the caller's `filtros` from picking up the forced parameters.
        val parametros = HashMap(filtros)
        parametros["include_adult"] = "false" // el catálogo global no muestra nunca adultos
        if (tipo == "pelicula") parametros.putAll(Parental.paraDiscover())
        if (tipo == "serie") {
            // Any genres the caller already excluded are kept. For example, "16" becomes
            // "16,10767,10763,10764", with duplicates and blanks dropped.
            val yaFuera = parametros["without_genres"]?.toString()?.split(',') ?: emptyList()
            val fuera = (yaFuera + GENEROS_FUERA.map { it.toString() })
                .filter { it.isNotBlank() }.toSet()
            parametros["without_genres"] = fuera.joinToString(",")
        }
        val ruta = "discover/" + if (tipo == "pelicula") "movie" else "tv"
        return pedir(ruta, (listOf("page" to pagina) + parametros.toList()).toTypedArray())
    }
    
    private fun poner(clave: String, json: JSONObject) {
        // The fiche is stored first; then the file is marked dirty and the version is bumped.
        fichas[clave] = json
        sucio = true
        cambios++
    }

    private fun provDe(clave: String, json: JSONObject? = fichas.get(clave)): String =
        addonDe(clave, json)?.let { Proveedores.idCorto(it) } ?: ""

    /** Guarda en `mapa` las entradas de `metas` cuyo imdb_id está en `imdbs` y cuyo tipo coincide. */
    internal fun quedarseCon(
        metas: List<JSONObject>,
        imdbs: Set<String>,
        pelicula: Boolean,
        mapa: MutableMap<String, EntradaAnime>
    ) {
        for (meta in metas) {
            if (!imdbs.contains(meta.optString("imdb_id"))) continue
            val tipo = meta.optString("type").ifEmpty { if (pelicula) "movie" else "series" }
            // A meta with no "type" takes the requested kind and is accepted. A meta with the
            // other kind is skipped.
            if (pelicula != (tipo == "movie")) continue
            val id = meta.optString("id").takeIf { it.isNotEmpty() } ?: continue
            val desde = meta.optString("releaseInfo").ifEmpty { "9999" }
            // The first meta seen for an id wins; later duplicates are ignored.
            mapa.putIfAbsent(id, EntradaAnime(id, tipo, desde))
        }
    }

    /**
     * 43200 s is 12 h. A fiche without "_cuando" reads as 0 and is never recent.
     */
    private fun reciente(json: JSONObject) =
        System.currentTimeMillis() / 1000 - json.optLong("_cuando") < 43200  // 12 h
    
    /** La ficha es de relleno si no tiene proveedor propio (y no se eligió TMDb) o si su tipo de datos lo es. */
    private fun relDe(clave: String, json: JSONObject?): Boolean {
        if (provDe(clave, json).isEmpty() && elegidoPara(clave, json) != "tmdb") return true
        return Proveedores.relleno(tipoDatos(clave, json))
    }

    private fun tipoDeClave(key: String) = if (key.startsWith("movie/")) "pelicula" else "serie"

    // Una ficha guardada sirve si es del mismo modo (con clave o libre) y, si se pide fresca, no es vieja
    private fun valeGuardado(ficha: JSONObject, fresca: Boolean = false): Boolean {
        // With a key, any entry written in free mode (it has _libre_v) is rejected, whether fresh
        // or not.
        if (!esLibre) {
            return !ficha.has("_libre_v") && (!fresca || reciente(ficha))
        }
        if (ficha.optString("_libre_v") == firmaLibre() && !ficha.optBoolean("_incompleta")) {
            // _cuando is in seconds, so 43200 is 12 hours.
            return !fresca || System.currentTimeMillis() / 1000 - ficha.optLong("_cuando") < 43200L
        }
        return false
    }

    fun addonDe(clave: String, ficha: JSONObject? = fichas[clave]): String? {
        if (!clave.startsWith("movie/") && !clave.startsWith("tv/") || esDeTvdb(clave)) return null
        return Proveedores.addonDe(tipoDatos(clave, ficha))
    }

    fun apuntar(clave: String, ficha: JSONObject) = poner(clave, ficha)

    /**
     * For example, "Alien" with "1979" gives "Alien (1979)".
     */
    fun conAno(nombre: String, ano: String): String = if (ano.isEmpty() || nombre.isEmpty()) nombre else "$nombre ($ano)"

    suspend fun creditos(clave: String): JSONObject? {
        val ck = "$clave/creditos"
        fichas.get(ck)?.let { if (valeGuardado(it)) return it }
        val tv = clave.startsWith("tv/")
        val append = if (tv) "aggregate_credits" else "credits"
        val d = pedir(clave, "append_to_response" to append)
            ?: return if (esLibre) fichas.get(ck) else null
        val bloque = d.optJSONObject(if (tv) "aggregate_credits" else "credits") ?: JSONObject()
        // TV credits also carry created_by from the main record, or an empty array if it is
        // absent.
        if (tv) bloque.put("created_by", d.optJSONArray("created_by") ?: JSONArray())
        poner(ck, firmarLibre(bloque))
        return bloque
    }

    fun alDiaDeSeries() {
        val de = seriesDe()
        // A missing marker counts as "tmdb", so a first run on TMDB wipes nothing.
        if ((fichas.get("_series_de")?.optString("de") ?: "tmdb") == de) return
        // Se tiran las temporadas y episodios del origen anterior
        fichas.keys.filter {
            (Regex("""tv/-?\d+/season/.*""").matches(it) || it.startsWith("tvdb:") || it.startsWith("deaddon:"))
        }.forEach { fichas.remove(it) }
        poner("_series_de", JSONObject().put("de", de))
        Log.i("PlayerStream", "Temporadas y capítulos de las series: de ${de.uppercase()}")
    }

    suspend fun buscar(consulta: String): List<JSONObject> {
        if (consulta.trim().length < 2) return emptyList()
        val matches = ArrayList<Pair<JSONObject, Double>>()
        val vistos = HashSet<String>()
        // Suma los resultados de cada página sin repetir (películas, series y personas), con su parecido a la consulta
        fun juntar(rondaPaginas: List<JSONObject?>) = buscarJuntar(vistos, matches, consulta, rondaPaginas)
        // Lanza todas las consultas (texto, página) a la vez
        suspend fun pedirTodas(consultas: List<Pair<String, Int>>): List<JSONObject?> = coroutineScope {
            consultas.map { (texto, pagina) ->
                async(block = TmdbBuscarPedirTodas211(texto, pagina))
            }.awaitAll()
        }
        if (esLibre) {
            juntar(pedirTodas(listOf(consulta.trim() to 1)))
            // Free mode makes one request for page 1 and keeps TMDB's order without ranking.
            return matches.map { it.first }
        }
        // TVDB search runs alongside the TMDB requests. Its results go after the sorted list and
        // are never ranked by score.
        val enTvdb = CoroutineScope(coroutineContext).async(block = TmdbBuscarEnTvdb1(consulta))
        // La primera variante en dos páginas y las demás en una
        val variaciones = Busqueda.variantes(consulta)
        // This needs at least one variant. With three variants it makes four requests: two pages
        // of the first and one page each of the others.
        val rondas = pedirTodas(listOf(variaciones[0] to 1, variaciones[0] to 2) + variaciones.drop(1).map { it to 1 })
        juntar(rondas)
        if (rondas.any { it == null }) {
            Log.w("PlayerStream", "Buscar: TMDB no contesta a ${rondas.count { it == null }} de ${rondas.size} peticiones")
        }
        // Con menos de tres coincidencias seguras se prueba con errores de tecleo,
        // quedándose solo con lo que se parezca bastante
        val seguras = matches.count { it.second.toDouble() >= 0.75 }
        if (seguras < 3) {
            val mark = matches.size
            juntar(pedirTodas(Busqueda.conErrores(consulta).map { it to 1 }))
            val partidas = matches.drop(mark).filter { it.second.toDouble() >= 0.6 }
            // Dropped typo results stay in vistos, so a TVDB result with the same type and id is
            // still skipped below.
            while (matches.size > mark) matches.removeAt(matches.size - 1)
            matches += partidas
        }
        // The sort is stable, so equal scores keep the order they arrived in.
        val items = ArrayList(matches.sortedBy { -it.second.toDouble() }.map { it.first })
        for (t in enTvdb.await().filterIsInstance<Libre.ResultadoTvdb>()) {
            val f = Libre.resultadoDeTvdb(t, idioma, true)
            if (vistos.add("${f.optString("media_type")}/${f.optLong("id")}")) items += f
        }
        return items
    }

    fun cargar(context: Context) {
        val file = File(context.cacheDir, "tmdb.json")
        archivo = file
        try {
            fichas.leerUsos(File(context.cacheDir, "tmdb_usos.tsv"))
        } catch (e: Exception) {
        }
        try {
            fichas.ponerCrudas(LocalFichas.crudas())
        } catch (e: Exception) {
        }
        if (!file.exists()) {
            cargado = true
            return
        }
        try {
            // Only JSON objects are kept. If indexing throws, nothing from the file is loaded and
            // tamanoArchivo stays 0.
            fichas.ponerCrudas(Fichas.indexar(file.readText()).filterValues { it.startsWith("{") })
            tamanoArchivo = file.length()
        } catch (e: Exception) {
            Log.w("PlayerStream", "TMDB caché rota: " + e.javaClass.simpleName)
        }
        // Set even after a failed read, so the load is not retried.
        cargado = true
    }

    fun cargarInicio(context: Context) {
        val file = File(context.cacheDir, "tmdb_inicio.json")
        if (file.exists()) {
            try {
                fichas.ponerCrudas(Fichas.indexar(file.readText()).filterValues { it.startsWith("{") })
            } catch (e: Exception) {
            }
        }
    }

    /**
     * This reads only the cache and never fetches. Freshness is not required.
     */
    fun creditosYa(clave: String): JSONObject? = fichas.get("$clave/creditos")
        ?.takeIf { valeGuardado(it) }

    /** Cuantos de [ids] tienen ya alguna ficha guardada con la misma raiz. */
    fun cuantasHay(ids: Collection<String>): Int {
        val raices = fichas.keys.mapNotNullTo(HashSet()) { RecorteFichas.raiz(it) }
        return ids.count { id ->
            val raiz = RecorteFichas.raiz(id)
            // ids without a root never count.
            raiz != null && raiz in raices
        }
    }

    /** Las temporadas de "tv/[id]" segun el addon [fuente]; se guardan en "deaddon:[id]". */
    suspend fun deAddonAlDia(id: String, fuente: String): JSONObject? {
        val clave = "deaddon:$id"
        val prov = Proveedores.idCorto(fuente)
        // la ficha guardada, si es de este proveedor y con el mismo relleno
        fun vigente(): JSONObject? = fichas.get(clave)?.takeIf {
            it.optString("_prov") == prov && it.optBoolean("_rel") == Proveedores.relleno(tipoDatos("tv/$id"))
        }
        vigente()?.let { return it }
        // getOrPut gives every caller of the same key the same Mutex; entries are never removed.
        val candado = deTvdb.getOrPut(clave) { Mutex() }
        return candado.withLock {
            // another caller may have filled the entry while this one waited for the lock, so
            // check again before asking the addon.
            vigente()?.let { return it }
            fun cacheado() = fichas.get(clave)?.takeIf { it.optString("_prov") == prov }
            // with the addon marked as down, a cached entry from the same provider is returned
            // even if its padding flag no longer matches.
            if (caido(fuente)) return@withLock cacheado()
            val entradas: List<JSONObject>?
            val meta: JSONObject?
            try {
                entradas = if (deSoloAnime(fuente, "tv/$id")) entradasDeAnime(fuente, "tv/$id", fichas.get("tv/$id"))
                else null
                // for anime entries the first entry serves as the meta.
                meta = if (entradas != null) entradas.firstOrNull() else metaDeAddon(fuente, "tv/$id", fichas.get("tv/$id"))
            } catch (e: FalloAddon) {
                Log.w("PlayerStream", "Metadatos: tv/$id: el addon no contesta (${e.message}); otra vez en 30 s")
                apuntarCaido(fuente)
                return@withLock cacheado()
            } catch (e: IllegalStateException) {
                return@withLock cacheado()
            }
            var temporadas = if (entradas != null) {
                DeAddon.juntarEntradas(entradas, SinopsisLimpia.titulos(fichas.get("tv/$id")))
            } else {
                meta?.let { DeAddon.temporadas(it, SinopsisLimpia.titulos(fichas.get("tv/$id"))) } ?: emptyMap()
            }
            val relleno = Proveedores.relleno(tipoDatos("tv/$id"))
            if (relleno && temporadas.isNotEmpty()) {
                temporadas = DeAddon.conLoNuestro(temporadas, nuestrasTemporadas("tv/$id"), idiomaCorto)
            }
            // una ficha por temporada
            for ((num, lista) in temporadas) {
                poner("tv/$id/season/$num", JSONObject().put("season_number", num).put("episodes", lista)
                    .put("_cuando", System.currentTimeMillis() / 1000))
            }
            // season 0 is kept apart as specials, so it is neither listed nor counted. With
            // seasons {0: 3, 1: 10, 2: 8} episodes this gives [1, 2], especiales true and 18
            // capitulos.
            val numeros = temporadas.keys.filter { it > 0 }.sorted()
            // sin temporadas, el id queda en null
            val ficha = JSONObject()
                .put("id", if (numeros.isEmpty()) JSONObject.NULL else meta?.optString("id")?.takeIf { it.isNotEmpty() } ?: "si")
                .put("temporadas", JSONArray(numeros))
                .put("especiales", temporadas.containsKey(0))
                .put("capitulos", numeros.sumOf { temporadas[it]?.length() ?: 0 })
                .put("_prov", prov).put("_rel", relleno)
                .put("_cuando", System.currentTimeMillis() / 1000)
            poner(clave, ficha)
            // la cuenta de TMDB de los totales, ya con lo que trae el addon
            val arriba = fichas.get("tv/$id")?.takeIf { numeros.isNotEmpty() && it.optString("_prov") == prov }
            // the totals are changed on a parsed copy, not on the object held in fichas.
            if (arriba != null) poner("tv/$id", contarDelAddon(JSONObject(arriba.toString()), numeros, ficha.optInt("capitulos")))
            Log.i("PlayerStream", "Metadatos: tv/$id →" + if (numeros.isEmpty()) "sin capítulos en el addon (van los de siempre)"
                else "${numeros.size} temporadas, ${ficha.optInt("capitulos")} capítulos del addon")
            ficha
        }
    }

    suspend fun deImdb(imdbId: String, tipo: String): Pair<JSONObject, String>? {
        val clave = "find:$imdbId"
        val senal = fichas.get(clave)?.takeIf { it.has("pelicula") } ?: run {
            val direccion = pedir("find/$imdbId", arrayOf("external_source" to "imdb_id"))
                ?: return@run null
            JSONObject().also { guardado ->
                for ((campo, lista) in listOf("pelicula" to "movie_results", "serie" to "tv_results")) {
                    // a missing result is stored as an empty object, so a failed lookup stays
                    // cached; a null reply from pedir stores nothing.
                    guardado.put(campo, direccion.optJSONArray(lista)?.optJSONObject(0) ?: JSONObject())
                }
                poner(clave, guardado)
            }
        } ?: return null
        // any other tipo tries pelicula first, then serie.
        for (campo in if (tipo in setOf("pelicula", "serie")) listOf(tipo) else listOf("pelicula", "serie")) {
            val obj = senal.optJSONObject(campo)
            if (obj != null && obj.length() > 0) return obj to campo
        }
        // en cache: TMDB no contesta mas veces por el mismo imdb fallido
        return null
    }

    val clave: String? get() = Comunes.clave("tmdb_clave")
    val esLibre: Boolean get() = clave == null

    val idioma: String get() = Idiomas.tmdb()
    /**
     * For example, "es-ES" gives "es".
     */
    val idiomaCorto: String get() = idioma.take(2)


    val estaCargado: Boolean get() = cargado





    /** Géneros de TMDB que se dejan fuera. */
    val GENEROS_FUERA: Set<Int> = setOf(10767, 10763, 10764)

    /**
     * Si una obra merece salir: con [soloWikidata], por sus votos frente a
     * [Libre.wikisParaVotos]; si no, con cartel, sinopsis y al menos [umbral] votos.
     */
    fun destacable(obra: Obra, umbral: Int, soloWikidata: Boolean): Boolean {
        // Cartel and sinopsis are not checked in this case.
        if (soloWikidata) return obra.votos >= Libre.wikisParaVotos(umbral)
        val poster = obra.cartel != null && obra.sinopsis.isNotBlank()
        return poster && obra.votos >= umbral
    }


    /**
     * Ficha de una serie de TVDB: sus temporadas y capítulos, y el id de TMDB
     * cuando se conoce. Cada temporada se guarda también como ficha propia.
     */
    suspend fun deTvdbAlDia(idTvdb: String): JSONObject? {
        val clave = "tvdb:$idTvdb"
        deTvdbAlDiaVigente(clave, idTvdb)?.let { return it }   // el acierto, sin cerrojo
        // The map keeps one Mutex per id: if two callers race, putIfAbsent returns the winner's
        // lock, so both wait on the same one.
        val cerrojo = deTvdb[idTvdb] ?: Mutex().let { nuevo ->
            deTvdb.putIfAbsent(idTvdb, nuevo) ?: nuevo
        }
        cerrojo.withLock {
            // Otro pudo traerla mientras se esperaba el cerrojo.
            deTvdbAlDiaVigente(clave, idTvdb)?.let { return it }
            val fichaAntigua = fichas.get(clave)
            val ex = pedir("tv/$idTvdb/external_ids")
            val imdb = ex?.optString("imdb_id")?.takeIf { it.isNotEmpty() }
            val idiomaTvdb = Tvdb.idiomaDe(idiomaCorto)
            // El id de TMDB que ya tenía la ficha guardada, si lo hay.
            val realAntes = fichaAntigua?.optInt("id")?.takeIf { it > 0 }
            // When TVDB gives nothing, the previous saved card is returned unchanged, or null if
            // there was none.
            val cosecha = Tvdb.capitulos(imdb, idTvdb, idiomaTvdb, realAntes) ?: return fichaAntigua
            val (mapa, idTmdb) = cosecha

            // Cada temporada se guarda como su propia ficha.
            for ((n, eps) in mapa) {
                poner("tv/$idTvdb/season/$n",
                    JSONObject().put("season_number", n).put("episodes", eps))
            }
            // Season 0 is left out of the season list and the episode count and is reported only
            // through "especiales". For example, seasons {0: 3, 1: 10, 2: 8} give temporadas [1,
            // 2], especiales true and capitulos 18.
            val temps = mapa.keys.filter { it > 0 }.sorted()
            // The id is JSON null unless at least one season came back and a TMDB id is known.
            val ficha = JSONObject()
                .put("id", if (mapa.isNotEmpty() && idTmdb != null) idTmdb else JSONObject.NULL)
                .put("temporadas", JSONArray(temps))
                .put("especiales", mapa.containsKey(0))
                .put("capitulos", temps.sumOf { mapa[it]?.length() ?: 0 })
                .put("_cuando", System.currentTimeMillis() / 1000)
            poner(clave, ficha)
            Log.i("PlayerStream", "TVDB: tv/$idTvdb → ${idTmdb ?: "no está"} " +
                "(${temps.size} temporadas, ${ficha.optInt("capitulos")} capítulos)")
            return ficha
        }
    }

    /**
     * Una página de descubrir de TMDB como obras, con el total de páginas
     * (como mucho 500).
     */
    suspend fun descubrir(tipo: String, params: Map<String, Any?>, paginas: Int): Pair<List<Obra>, Int> {
        val j = pedirDescubrir(tipo, params, paginas) ?: return emptyList<Obra>() to 0
        val r = j.optJSONArray("results") ?: return emptyList<Obra>() to 0
        // This is updated only when the response has a results array.
        ultimoTotal = j.optInt("total_results")
        val lista = (0 until r.length()).map { Obra.de(r.getJSONObject(it), tipo) }
        val totalPaginas = minOf(j.optInt("total_pages"), 500)
        return lista to totalPaginas
    }

    /**
     * Como [descubrir], pero con el JSON de cada resultado tal cual, marcado
     * con su media_type.
     */
    suspend fun descubrirCrudo(tipo: String, params: Map<String, Any?>, paginas: Int): List<JSONObject> {
        val j = pedirDescubrir(tipo, params, paginas) ?: return emptyList()
        val r = j.optJSONArray("results") ?: return emptyList()
        val medio = if (tipo == "pelicula") "movie" else "tv"
        // The result objects are changed in place.
        return (0 until r.length()).map { r.getJSONObject(it).also { o -> o.put("media_type", medio) } }
    }

    /** Las fichas guardadas cuya clave tiene la raíz [raiz], como texto. */
    fun deLaObra(raiz: String): Map<String, String> =
        fichas.keys
            .filter { RecorteFichas.raiz(it) == raiz }
            .mapNotNull { k -> fichas.get(k)?.let { k to it.toString() } }
            .toMap()

    fun elegidoPara(tipo: String, j: JSONObject? = fichas[tipo]): String? =
        Proveedores.elegido(tipoDatos(tipo, j))

    /** Las claves de TVDB llevan id negativo: "-123", "tv/-123", "/tv/-123/…". */
    fun esDeTvdb(ruta: String): Boolean =
        Pattern.compile("^/?(?:(?:movie|tv)/)?-\\d+(?::|/|\$)").matcher(ruta).find()

    fun ficha(clave: String): JSONObject? = fichas.get(clave)

    fun fichaDeUnaVez(clave: String): JSONObject? = fichas.deUnaVez(clave)

    /** Fondos de las fichas de obras guardadas y de las imágenes de TVDB. */
    fun fondos(): List<Pair<String, String>> {
        // matches() needs the whole key, so season keys like "tv/5/season/1" are skipped. Negative
        // ids from TVDB are accepted.
        val obra = Pattern.compile("(movie|tv)/-?\\d+")
        val deFichas = fichas.keys
            .filter { obra.matcher(it).matches() }
            .mapNotNull { fichas.fondoDe(it) }
        val deTvdb = ImagenesTvdb.fondos().map { (imagen, titulo, clave) ->
            imagen to conAno(titulo, fichas.anoDe(clave))
        }
        return deFichas + deTvdb
    }

    /** Géneros de TMDB por id, en el idioma actual: memoria, ficha guardada o red. */
    suspend fun generos(tipo: String): Map<Int, String> {
        // The key includes the language, so changing it reads or fetches another list.
        val clave = "${tipo}_$idioma"
        generos[clave]?.let { return it }
        var datos = fichas.get("generos:$clave")
        if (datos == null) {
            datos = pedir("genre/${if (tipo == "pelicula") "movie" else "tv"}/list")
            if (datos != null) poner("generos:$clave", datos)
        }
        val mapa = HashMap<Int, String>()
        datos?.optJSONArray("genres")?.let { lista ->
            for (i in 0 until lista.length()) {
                val g = lista.getJSONObject(i)
                mapa[g.getInt("id")] = g.getString("name")
            }
        }
        // An empty map is not kept, so a failed request is tried again on the next call.
        if (mapa.isNotEmpty()) generos[clave] = mapa
        return mapa
    }

    private val addonCaido = ConcurrentHashMap<String, Long>()  // addons que no respondieron; olvidarCaidos() los vuelve a probar


    private val nombresEnIngles = ConcurrentHashMap<String, String>()  // clave "id/temporada/episodio" → nombre en inglés ("" si no sirve)



    /** Escribe al instante si hubo cambios. */
    @Synchronized
    fun guardar() {
        // Nothing is written until the file has been loaded.
        if (!cargado) return
        val f = archivo ?: return
        if (!sucio) {
            if (fichas.usosCambiados) guardarUsos(f)   // sin contenido nuevo: solo los usos, si cambiaron
            return
        }
        // The flag is cleared before writing, so a change made while writing marks the cache dirty
        // again.
        sucio = false
        // After a trim removes entries the file is written a second time, so the saved file
        // matches the trimmed cache. Usage data is saved last in both cases.
        try { escribirArchivo(f); if (recortar() > 0) { sucio = false; escribirArchivo(f) }; guardarUsos(f) } catch (_: Exception) {}
    }

    /** URL completa de una imagen de TMDb; en modo ligero baja el tamaño salvo que se pida [sinReducir]. */
    fun imagen(ruta: String?, tamano: String, sinReducir: Boolean): String? {
        if (ruta == null) return null
        var t = tamano
        if (!sinReducir && Rendimiento.ligero) {
            t = when (t) {
                "w1280" -> "w780"
                "w500" -> "w185"
                "w342" -> "w185"
                else -> t
            }
        }
        // Full URLs are returned unchanged. For example, "/a.jpg" at w500 in light mode becomes
        // ".../t/p/w185/a.jpg".
        if (ruta.startsWith("http")) return ruta
        return "$IMAGENES$t$ruta"
    }

    fun limpiarAlDia(): Int {
        val qs = recortar(true)
        // También guarda si solo cambiaron los usos de algunas fichas.
        if (qs > 0 || fichas.usosCambiados) guardar()
        return qs
    }

    /** Llena la caché con fichas de prueba viejas y marca usos antiguos. */
    fun llenarDePrueba(cantidad: Int) {
        val ahora = System.currentTimeMillis() / 1000
        val relleno = "x".repeat(6000)
        val propias = HashSet<String>()
        for (n in 0 until cantidad) {
            val id = 900000000 + n
            val clave = "movie/$id"
            propias.add(clave)
            val ficha = JSONObject().put("id", id).put("title", "Prueba $n")
                .put("genres", JSONArray()).put("overview", relleno).put("_cuando", ahora - 34560000L)
            fichas.set(clave, ficha)
            // Use ages cycle every 300 entries. n=0 gives 400 days, n=299 gives 101 days, and
            // n=300 gives 400 days again.
            fichas.usos[clave] = ahora - (400 - n % 300) * 86400L
        }
        for (clave in fichas.keys) {
            val raiz = RecorteFichas.raiz(clave)?.takeIf { it !in propias } ?: continue
            // 43200000 s is 500 days. Every other root entry is marked as last used 500 days ago.
            fichas.usos[raiz] = ahora - 43200000L
        }
        fichas.usosCambiados = true
        sucio = true
        sinRecortarHasta = 0L
    }

    internal fun olvidarCaidos() = addonCaido.clear()  // los addons caídos vuelven a probarse

    fun guardado(clave: String): JSONObject? = fichas.get(clave)

    /** Logo: el que trae la ficha del proveedor, el guardado de TMDb (hasta 60 días) o uno pedido a TMDb. */
    suspend fun logo(id: String): Logo? {
        // Las fichas de un proveedor pueden traer el logo ya puesto en "_logo".
        val prov = provDe(id)
        if (prov.isNotEmpty()) {
            val guard = guardado(id)
            // A provider logo is used only if the saved entry came from the same provider. Its
            // aspect is fixed at 3.0.
            if (guard != null && guard.optString("_prov") == prov) {
                guard.optString("_logo").takeIf { it.isNotEmpty() }?.let { return Logo(it, 3.0, false) }
            }
        }
        if (esLibre) return null  // sin consultar TMDb
        val clave = "logo:$id"
        val previo = fichas.get(clave)
        // 5184000 s is 60 days. Inside that window the saved answer is used, including a saved
        // miss.
        if (previo != null && System.currentTimeMillis() / 1000 - previo.optLong("cuando") < 5184000L) {
            // An entry without "ruta" records that TMDb had no suitable logo, so the request isn't
            // repeated for 60 days.
            if (previo.optString("ruta").isEmpty()) return null
            return Logo(previo.getString("ruta"), previo.optDouble("aspecto", 3.0), previo.optBoolean("oscuro"))
        }
        val idioma = idiomaCorto
        val obj = pedir("$id/images", arrayOf("include_image_language" to "$idioma,en,null"), null) ?: return null
        // Ranking is the chosen language, then English, then logos with no language. When the
        // chosen language is English there are only two ranks.
        val orden = if (idioma != "en") mapOf(idioma to 0, "en" to 1, "" to 2) else mapOf("en" to 0, "" to 1)
        val logos = obj.optJSONArray("logos")
        val lista = if (logos != null) (0 until logos.length()).map { logos.getJSONObject(it) } else emptyList()
        val best = lista
            .filter { it.optString("file_path").endsWith(".png")
                && (it.optString("iso_639_1").takeIf { s -> s != "null" } ?: "") in orden }
            .sortedWith(compareBy<JSONObject>(
                { orden[it.optString("iso_639_1").takeIf { s -> s != "null" } ?: ""] },
                { -it.optDouble("vote_average") },
                { -it.optInt("vote_count") }
            ))
            .firstOrNull()
        val fich = JSONObject().put("cuando", System.currentTimeMillis() / 1000)
        if (best != null) { fich.put("ruta", best.getString("file_path")).put("aspecto", best.optDouble("aspect_ratio", 3.0)).put("oscuro", false) }
        // A miss is stored too, as an entry with only "cuando".
        poner(clave, fich)
        return best?.let { Logo(it.getString("file_path"), it.optDouble("aspect_ratio", 3.0), false) }
    }

    /** Lo ya guardado, sin ir a la red. */
    fun logoYa(id: String): Logo? {
        // Las fichas de un proveedor pueden traer el logo ya puesto en "_logo".
        val prov = provDe(id)
        if (prov.isNotEmpty()) {
            val guard = guardado(id)
            if (guard != null && guard.optString("_prov") == prov) {
                guard.optString("_logo").takeIf { it.isNotEmpty() }?.let { return Logo(it, 3.0, false) }
            }
        }
        if (esLibre) return null
        val previo = fichas.get("logo:$id") ?: return null
        if (previo.optString("ruta").isEmpty()) return null
        return Logo(previo.getString("ruta"), previo.optDouble("aspecto", 3.0), previo.optBoolean("oscuro"))
    }

    // Nombre del capítulo en el idioma elegido; si falta o es genérico, prueba el nombre en inglés de TMDb.
    suspend fun nombreDeCapitulo(id: String, temporada: Int, episodio: Int): String? {
        val t = temporada(id, temporada)
        val real = t?.optJSONArray("episodes")?.let { eps ->
            (0 until eps.length()).map { eps.getJSONObject(it) }
                .firstOrNull { it.optInt("episode_number") == episodio }
                ?.optString("name")?.trim()?.takeIf { it.isNotEmpty() }
        }
        if (real != null && !nombreGenerico(real)) return real
        // Seasons numbered 998 and up never fall back to the English lookup.
        if (temporada >= 998) return null
        val clave = "$id/$temporada/$episodio"
        // A cached "" means the English name was missing or generic, so it returns null without
        // another request.
        nombresEnIngles[clave]?.let { return it.takeIf(String::isNotEmpty) }
        val obj = try {
            pedir("tv/$id/season/$temporada/episode/$episodio", emptyArray(), "en-US")
        } catch (_: Throwable) { null } ?: return null
        val ingres = obj.optString("name").trim().takeIf { it.isNotEmpty() && !nombreGenerico(it) }
        nombresEnIngles[clave] = ingres.orEmpty()
        return ingres
    }

    /**
     * The whole trimmed name must match, ignoring case. "Episode 5" and "Capítulo 12" count as
     * generic, but "Episode 5: Pilot" does not.
     */
    fun nombreGenerico(nombre: String): Boolean = NOMBRE_GENERICO.matches(nombre.trim())

    /** Temporada y episodio según IMDb, si el addon de la serie los dejó anotados en la temporada guardada. */
    fun numeracionImdb(id: String, temporada: Int, episodio: Int): Pair<Int, Int>? {
        val addon = addonDe("tv/$id") ?: return null
        val ficha = fichas.get("deaddon:$id") ?: return null
        // IMDb numbering is read only if the saved entry belongs to the series' current addon and
        // has an id.
        if (ficha.optString("_prov") == Proveedores.idCorto(addon) && !ficha.isNull("id")) {
            val temp = fichas.get("tv/$id/season/$temporada") ?: return null
            val eps = temp.optJSONArray("episodes") ?: return null
            val ep = (0 until eps.length()).mapNotNull { eps.optJSONObject(it) }
                .firstOrNull { it.optInt("episode_number") == episodio } ?: return null
            if (ep.has("_imdb_t") && ep.has("_imdb_e")) return Pair(ep.optInt("_imdb_t"), ep.optInt("_imdb_e"))
            return null
        }
        return null
    }

    /** Una consulta a TMDB (con la clave, o al espejo libre sin ella): ver [pedirTmdb]. */
    @JvmName("pedirLista")
    suspend fun pedir(ruta: String, params: Array<out Pair<String, Any?>>, idioma: String? = this.idioma): JSONObject? =
        withContext(Dispatchers.IO) { pedirTmdb(ruta, idioma, params) }

    suspend fun pedir(ruta: String, vararg params: Pair<String, Any?>, idioma: String? = this.idioma): JSONObject? =
        pedir(ruta, params, idioma)

    suspend fun persona(id: String, conHuellas: Boolean = false): JSONObject? {
        val k = "person/$id"
        if (!conHuellas) fichas[k]?.let { cacheada ->
            if (valeGuardado(cacheada)) return cacheada
        }
        // On a failed request, the cached copy is returned only when esLibre holds, and its age is
        // not checked.
        val d = pedir(k, arrayOf("append_to_response" to "combined_credits")) ?: return if (esLibre) fichas[k] else null
        // Sin biografía en el idioma pedido: se toma la inglesa
        if (d.optString("biography").length == 0) pedir(k, arrayOf(), "en-US")?.optString("biography")?.let { d.put("biography", it) }
        // An empty response never overwrites the cached record.
        if (d.length() == 0) return fichas[k]
        poner(k, firmarLibre(d.put("_cuando", System.currentTimeMillis() / 1000)))
        return d
    }

    fun personaGuardada(id: String): JSONObject? {
        val g = fichas["person/$id"]
        return g?.takeIf { valeGuardado(it) }
    }

    /**
     * Recorta la caché de fichas por obra cuando pasa de 3000 obras o de 20 MB, quitando las menos usadas.
     * Devuelve cuántas obras se borraron.
     */
    @Synchronized
    fun recortar(forzar: Boolean = false): Int {
        if (!cargado) return 0
        val porObra = HashMap<String, MutableList<String>>()
        val cruft = ArrayList<String>()
        for (k in fichas.keys) {
            val r = RecorteFichas.raiz(k)
            // Keys without a work root are only counted as extra bytes. They are never deleted
            // here.
            if (r == null) {
                cruft += k
                continue
            }
            porObra.getOrPut(r) { ArrayList(2) } += k
        }
        // Forcing drops usage entries for works no longer cached. The changed flag is set only if
        // something was actually removed.
        if (forzar && fichas.usos.keys.retainAll(porObra.keys)) fichas.usosCambiados = true
        if (porObra.size <= 3000 && tamanoArchivo <= 20 * 1024 * 1024L) return 0
        if (System.currentTimeMillis() < sinRecortarHasta) return 0
        val t0 = SystemClock.uptimeMillis()
        val ahora = System.currentTimeMillis() / 1000
        // Usage falls back to the work's own time, then to the first of its keys that has one,
        // then to 0. The fallback is stored so later runs reuse it.
        val usoPorObra = porObra.mapValues { (r, ks) ->
            fichas.usos[r]
                    ?: (fichas.cuandoDe(r) ?: (ks.firstNotNullOfOrNull(fichas::cuandoDe) ?: 0L))
                        .also { n ->
                            fichas.usos.putIfAbsent(r, n)
                            fichas.usosCambiados = true
                        }
        }
        val bytesPorObra = porObra.mapValues { (_, ks) ->
            ks.sumOf {
                fichas.tamano(it).toLong()
            }
        }
        val extra = cruft.sumOf {
            fichas.tamano(it).toLong()
        }
        val brutoMedido = bytesPorObra.values.sum() + extra
        // Entry sizes can add up to less than the file on disk. When they do, each work's bytes
        // are scaled up to match. For example, a 30 MB file with 20 MB of measured entries gives a
        // factor of 1.5, so a 2 MB work counts as 3 MB. The factor is never below 1.
        val factorMedido = if (brutoMedido > 0 && tamanoArchivo > brutoMedido) tamanoArchivo.toDouble() / brutoMedido else 1.0
        val piezas = porObra.keys.map { id -> Pieza(id, usoPorObra[id] ?: 0L, ((bytesPorObra[id] ?: 0L) * factorMedido).toLong()) }
        val calientes = HashSet<String>()
        // If a provider throws, nothing is protected by it and trimming still goes ahead.
        val inicio = try {
            deInicio()
        } catch (e: Exception) {
            emptySet()
        }
        val otras = try {
            protegidasDeOtros()
        } catch (e: Exception) {
            emptySet()
        }
        for (k in inicio + otras) RecorteFichas.raiz(k)?.let(calientes::add)
        // The limits are 3000 works and 20 MB. The bytes of rootless keys go in as a fixed extra,
        // and the cutoff passed is one hour before now.
        val borradas = Recorte.elegir(piezas, calientes, 3000, 20 * 1024 * 1024L, (extra * factorMedido).toLong(), ahora - 3600L)
        if (borradas.isEmpty()) {
            // When nothing can be removed, trimming is skipped for the next 30 minutes so repeated
            // calls do not rescan the whole cache.
            sinRecortarHasta = System.currentTimeMillis() + 30 * 60_000L
            return 0
        }
        for (id in borradas) {
            porObra[id]?.forEach { k -> fichas.remove(k) }
            fichas.usos.remove(id)
        }
        fichas.usosCambiados = true
        sucio = true
        Log.i("PlayerStream", "Caché de fichas: ${porObra.size} obras (${maxOf(tamanoArchivo, brutoMedido) / 1048576} MB) → ${porObra.size - borradas.size}; fuera las ${borradas.size} menos usadas (${calientes.size} protegidas) en ${SystemClock.uptimeMillis() - t0} ms")
        return borradas.size
    }

    /** De dónde salen las series de un tipo ("serie" o "anime"). */
    private fun seriesDe(tipo: String): String = Proveedores.elegido(tipo)

    fun seriesDe(): String {
        val anime = Proveedores.elegido("anime")
        return "${seriesDe("serie")}${if (anime == "playerstream") "" else "|anime:${seriesDe("anime")}"}"
    }

    /** Si las series (o esta serie) salen de TheTVDB y TheTVDB está disponible. */
    fun seriesDeTvdb(id: String?): Boolean = (if (id == null) Proveedores.elegido("serie") else elegidoPara("tv/$id")) == "tvdb" && Tvdb.hay()

    suspend fun temporada(id: String, season: Int): JSONObject? {
        alDiaDeSeries()
        val k = "tv/$id/season/$season"
        // Seasons 998 and above skip the addon and TheTVDB sources.
        if (season < 998) {
            val addonSerie = addonDe("tv/$id")
            if (addonSerie != null) {
                val abierta = deAddonAlDia(id, addonSerie)
                // While addon data is available, seasons come only from the cache, with an empty
                // episode list when missing and no request made.
                if (abierta != null && !abierta.isNull("id")) return fichas[k] ?: JSONObject().put("episodes", JSONArray())
            }
        }
        if (seriesDeTvdb(id) && season < 998 && !esDeTvdb(id)) {
            val abierta = deTvdbAlDia(id)
            if (abierta != null && !abierta.isNull("id")) return fichas[k] ?: JSONObject().put("episodes", JSONArray())
        }
        temporadaGuardada(id, season)?.let { return it }
        val d = pedir(k, arrayOf()) ?: return fichas[k]
        poner(k, firmarLibre(d.put("_cuando", System.currentTimeMillis() / 1000)))
        return d
    }

    fun temporadaGuardada(id: String, season: Int): JSONObject? {
        val k = "tv/$id/season/$season"
        return fichas[k]?.takeIf { valeGuardado(it, enEmision(id)) }
    }

    suspend fun temporadasDeTvdb(id: String): List<Int>? {
        val abierto = addonDe("tv/$id")
        if (abierto == null && !seriesDeTvdb(id)) return null
        alDiaDeSeries()
        val d = if (abierto != null) deAddonAlDia(id, abierto) else deTvdbAlDia(id)
        if (d == null || d.isNull("id")) return null
        val temps = d.optJSONArray("temporadas") ?: return null
        // Specials are listed first as season 0.
        val especiales = if (d.optBoolean("especiales")) listOf(0) else emptyList()
        return especiales + (0 until temps.length()).map { temps.getInt(it) }
    }

    /** Tipo de contenido de la ficha: "anime" si sus datos lo dicen (salvo con el proveedor propio de anime), si no, el de la clave. */
    fun tipoDatos(k: String, datos: JSONObject? = fichas[k]): String {
        if (Proveedores.elegido("anime") != "playerstream" && datos != null && DeAddon.esAnime(datos)) return "anime"
        return tipoDeClave(k)
    }

    suspend fun traer(ruta: String, forzar: Boolean = false): JSONObject? {
        if (ruta.startsWith("archivo/")) return null
        if (!esLibre) {
            val de = coroutineContext[DePlayerStream.Key]
            if (de != null && de.si) {
                // Se rehace la petición fuera del marcador para no volver a entrar aquí
                return withContext(DePlayerStream(false)) { traer(ruta, forzar) }
            }
        }
        val idiomaFirma = firma()
        val sinTvdb = esLibre && coroutineContext[SinTvdb.Key] != null
        val prov = provDe(ruta)
        // A stored record is reused only if it was built in the same mode, provider, language and
        // _rel state; in non-free mode a series not yet "Ended" must also be recent.
        if (!forzar) {
            val guardada = fichas.get(ruta)
            if (guardada != null && guardada.has("genres")) {
                if (guardada.has("_libre") == esLibre && guardada.optString("_prov") == prov &&
                    (esLibre || guardada.optString("_idioma", idiomaFirma) == idiomaFirma) &&
                    guardada.optBoolean("_rel", true) == relDe(ruta, guardada) &&
                    (!esLibre || (valeGuardado(
                        guardada,
                        ruta.startsWith("tv/") && guardada.optString("status") != "Ended"
                    ) && (sinTvdb || !guardada.optBoolean("_sin_tvdb")))) &&
                    (esLibre || !ruta.startsWith("tv/") || guardada.optString("status") == "Ended" ||
                        reciente(guardada))
                ) {
                    return guardada
                }
            }
        }
        val esPeli = ruta.startsWith("movie/")
        var idiomaCarteles = Idiomas.carteles()
        val anexos = (if (esPeli) "release_dates" else "content_ratings") +
            (if (idiomaCarteles.isNotEmpty()) ",images" else "")
        val datos: JSONObject? = if (idiomaCarteles.isNotEmpty()) {
            // Image-less-language posters are always requested too ("null"), so a language with no
            // posters of its own still yields candidates.
            val idiomasImagen = if (idiomaCarteles != "null") "$idiomaCarteles,null" else "null"
            pedir(ruta, "append_to_response" to anexos, "include_image_language" to idiomasImagen)
        } else {
            pedir(ruta, "append_to_response" to anexos)
        }
        // A failed or empty response falls back to the stored record, however stale; this can
        // still be null.
        if (datos == null) return fichas.get(ruta)
        if (datos.length() == 0) return fichas.get(ruta)
        if (idiomaCarteles.isNotEmpty()) {
            // Posters with a null iso_639_1 are compared as "", so the "null" choice must become
            // "" to match them.
            if (idiomaCarteles == "null") idiomaCarteles = ""
            val imagenes = datos.optJSONObject("images")
            if (imagenes != null) {
                val posters = imagenes.optJSONArray("posters")
                if (posters != null) {
                    // Picks the highest vote_average and breaks ties by vote_count; poster_path is
                    // kept if no poster is in that language.
                    val mejor = (0 until posters.length())
                        .map { posters.getJSONObject(it) }
                        .filter {
                            (if (it.isNull("iso_639_1")) "" else it.optString("iso_639_1")) == idiomaCarteles
                        }
                        .maxWithOrNull(
                            compareBy<JSONObject>(
                                { it.optDouble("vote_average") },
                                { it.optInt("vote_count") }
                            )
                        )
                    if (mejor != null) datos.put("poster_path", mejor.optString("file_path"))
                }
            }
            // The image list is only used to choose the poster and is not stored in the record.
            datos.remove("images")
        }
        // Compared against firma() on later reads in non-free mode, so a language change forces a
        // new fetch.
        datos.put("_idioma", idiomaFirma)
        val tipo = tipoDatos(ruta, datos)
        val usaTmdb = elegidoPara(ruta, datos) == "tmdb" && !Proveedores.relleno(tipo)
        // Sin sinopsis en el idioma de la app: se toma la inglesa
        if (datos.optString("overview").isEmpty() && idiomaCorto != "en" && !esLibre && !usaTmdb) {
            val enIngles = pedir(ruta, idioma = "en-US")
            if (enIngles != null) {
                enIngles.optString("overview")?.takeIf { it.isNotEmpty() }?.let { datos.put("overview", it) }
            }
        }
        datos.put("_cuando", System.currentTimeMillis() / 1000)
        firmarLibre(datos)
        var ficha: JSONObject = datos
        if (provDe(ruta, datos).isNotEmpty()) {
            deSuAddon(ruta, datos)?.let { ficha = it }
        }
        // Recomputed here because the addon may have replaced the record; reads compare it against
        // relDe.
        ficha.put("_rel", relDe(ruta, ficha))
        poner(ruta, ficha)
        return ficha
    }

    suspend fun trailer(ruta: String, idiomaOriginal: String): String? {
        val claveGuardada = "$ruta/trailer"
        val guardado = fichas.get(claveGuardada)?.takeIf { valeGuardado(it) }
        if (guardado != null) {
            if (guardado.optString("key").isNotEmpty()) {
                val clave = guardado.getString("key")
                val idioma = guardado.optString("idioma")
                val original = guardado.optString("original", idiomaOriginal.lowercase(Locale.ROOT))
                // Filled on cache hits too, so the map covers trailers served from storage.
                idiomasDeTrailer[clave] = Pair(idioma, original)
                return guardado.getString("key")
            }
            // Sin tráiler conocido: no se vuelve a buscar hasta pasada una semana
            if (System.currentTimeMillis() / 1000 - guardado.optLong("_cuando") < 604800L) return null
        }
        val corto = idiomaCorto
        val original = idiomaOriginal.lowercase(Locale.ROOT)
        // "null" also brings videos with no language; if the original is unknown, "en" takes its
        // place.
        val idiomasVideo = "$corto,en,${original.ifEmpty { "en" }},null"
        val respuesta = pedir("$ruta/videos", "include_video_language" to idiomasVideo) ?: return null
        val videos = ArrayList<JSONObject>()
        val resultados = respuesta.optJSONArray("results")
        if (resultados != null) {
            for (i in 0 until resultados.length()) {
                val video = resultados.getJSONObject(i)
                if (video.optString("site") == "YouTube" && video.optString("key").isNotEmpty()) {
                    videos.add(video)
                }
            }
        }
        // Ninguno en un idioma útil: se piden todos los vídeos sin filtro de idioma
        if (videos.none { listOf(corto, "en", original).contains(it.optString("iso_639_1")) }) {
            val todos = pedir("$ruta/videos", idioma = "")
            val todosResultados = todos?.optJSONArray("results")
            if (todosResultados != null) {
                for (i in 0 until todosResultados.length()) {
                    val video = todosResultados.getJSONObject(i)
                    if (video.optString("site") == "YouTube" && video.optString("key").isNotEmpty()) {
                        videos.add(video)
                    }
                }
            }
        }
        // Order: trailers first, then app language, English, original, other; then official,
        // larger size, and earlier published_at.
        videos.sortWith(
            compareBy<JSONObject>(
                { if (it.optString("type") == "Trailer") 0 else 1 },
                {
                    when (it.optString("iso_639_1")) {
                        corto -> 0
                        "en" -> 1
                        original -> 2
                        else -> 3
                    }
                },
                { if (it.optBoolean("official")) 0 else 1 },
                { -it.optInt("size") },
                { it.optString("published_at") }
            )
        )
        val elegido = videos.firstOrNull()
        // An empty key is stored when nothing is found, so the miss is remembered for a week.
        val nuevo = JSONObject()
            .put("key", elegido?.optString("key") ?: "")
            .put("idioma", elegido?.optString("iso_639_1") ?: "")
            .put("original", original)
            .put("_cuando", System.currentTimeMillis() / 1000)
        val firmado = firmarLibre(nuevo)
        if (respuesta.optBoolean("_incompleta")) firmado.put("_incompleta", true)
        poner(claveGuardada, firmado)
        if (elegido != null) {
            val clave = elegido.optString("key")
            val idioma = elegido.optString("iso_639_1")
            idiomasDeTrailer[clave] = Pair(idioma, original)
        }
        return elegido?.optString("key")
    }

    /** Marcador de contexto de corrutina; con [si] activo, [traer] se rehace fuera de él. */
    class DePlayerStream(val si: Boolean = true) : AbstractCoroutineContextElement(Key) {
        companion object Key : CoroutineContext.Key<DePlayerStream>
    }

    // Fuente de destacadas: rota entre varias listas (estrenos recientes, mejor valoradas, la petición base y, si
    // procede, la lista familiar). En cada turno baja la siguiente página de una de ellas y desduplica.
    class Destacadas(
        private val tipo: String,
        basePeticion: Map<String, Any>,
        reglas: Parental.Reglas?,
        private val descubrirPagina: suspend (String, Map<String, Any>, Int) -> Pair<List<Obra>, Int>,
        private val vale: (Obra) -> Boolean,
    ) : Fuente {
        constructor(
            tipo: String,
            basePeticion: Map<String, Any> = emptyMap(),
            libre: Boolean = esLibre,
        ) : this(
            tipo,
            basePeticion,
            Parental.reglas(),
            TmdbDestacadas1(),
            { obra -> destacable(obra, 20, libre) },
        )

        private var turno = 0
        private val peli = tipo == "pelicula"
        private val fecha = if (peli) "primary_release_date" else "first_air_date"
        private val hoy = LocalDate.now()
        private val base = basePeticion.toMutableMap().also { q ->
            q["sort_by"] = "popularity.desc"
            q.putIfAbsent("vote_count.gte", 20)
        }
        private val listas: List<Map<String, Any>> = buildList {
            // Recent and top-rated lists are added only when the caller set no date bounds.
            if (!base.containsKey("$fecha.gte") && !base.containsKey("$fecha.lte")) {
                add(base + mapOf(
                    "$fecha.gte" to hoy.minusDays(730).toString(),
                    "$fecha.lte" to hoy.toString(),
                ))
                add(base + mapOf(
                    "sort_by" to "vote_count.desc",
                    "vote_average.gte" to maxOf(7.0, (base["vote_average.gte"] as? Number)?.toDouble() ?: 0.0),
                    "$fecha.gte" to hoy.minusDays(1460).toString(),
                    "$fecha.lte" to hoy.toString(),
                ))
            }
            add(base)
            val conGenero = base["with_genres"]?.toString()?.isNotBlank() == true
            Parental.listaFamiliar(tipo, reglas, conGenero)?.let { add(base + it) }
        }
        private val paginas = IntArray(listas.size)
        private val fin = BooleanArray(listas.size)
        private val colas = List(listas.size) { ArrayDeque<Obra>() }
        private val dadas = HashSet<String>()

        override val hayMas: Boolean
            get() = colas.any { it.isNotEmpty() } || fin.any { !it }

        internal suspend fun llenar(i: Int) {
            if (fin[i] || colas[i].isNotEmpty()) return
            // The destructured paginas is the total page count from the response, while
            // this.paginas[i] counts pages already fetched, so the request asks for the next one.
            val (lote, paginas) = descubrirPagina(tipo, listas[i], this.paginas[i] + 1)
            this.paginas[i]++
            if (lote.isEmpty() || this.paginas[i] >= paginas) fin[i] = true
            colas[i].addAll(lote.filter(vale))
        }

        override suspend fun mas(n: Int): List<Obra> {
            val out = ArrayList<Obra>()
            // Pre-calienta todas las listas en paralelo, para que drenar una página sea casi instantáneo aunque haya
            // que recorrer varias.
            coroutineScope { listas.indices.forEach { i -> launch(block = TmdbDestacadasMas211(this@Destacadas, i)) } }
            var g = 0
            // g caps turns at 60 per list, so runs of filtered or duplicate results cannot loop
            // indefinitely.
            while (out.size < n && hayMas && g < listas.size * 60) {
                g++
                val i = turno.also { turno = (turno + 1) % listas.size }
                llenar(i)
                while (colas[i].isNotEmpty()) {
                    val obra = colas[i].removeFirst()
                    // dadas persists across calls and spans every list, so an obra shared by
                    // several lists is returned once; break takes one per turn to interleave
                    // lists.
                    if (dadas.add(obra.clave)) {
                        out.add(obra)
                        break
                    }
                }
            }
            return out
        }
    }

    data class EntradaAnime(val id: String, val tipo: String, val desde: String)

    /**
     * Caché de las fichas TMDB. Las fichas llegan como texto crudo y solo se parsean
     * cuando alguien las lee.
     */
    class Fichas {
        /** Fichas ya parseadas. */
        private val leidas = ConcurrentHashMap<String, JSONObject>()

        /** Texto de las fichas aún sin parsear. */
        private val crudas = ConcurrentHashMap<String, String>()

        /** Último uso de cada ficha, en segundos desde epoch, por raíz de clave. */
        val usos = ConcurrentHashMap<String, Long>()

        // usar may run on any thread while the writer reads and clears this flag.
        @Volatile
        var usosCambiados = false

        /** Longitud del texto serializado de cada ficha. */
        private val tamanos = ConcurrentHashMap<String, Int>()

        /** Fondo, título y año de cada ficha, guardados aparte para no tener que parsearla otra vez. */
        private val fondosSabidos = ConcurrentHashMap<String, Triple<String, String, String>>()

        fun leerUsos(file: File) {
            if (!file.exists()) return
            file.forEachLine { linea ->
                val (clave, cuando) = RecorteFichas.deLinea(linea) ?: return@forEachLine
                // Repeated keys keep the latest time.
                usos.merge(clave, cuando) { a, b -> maxOf(a, b) }
            }
        }

        /** Marca cambio solo si la clave es nueva o su último uso tiene al menos un minuto. */
        private fun usar(clave: String) {
            val raiz = RecorteFichas.raiz(clave) ?: return
            val ahora = System.currentTimeMillis() / 1000
            val antes = usos.put(raiz, ahora)
            // Uses at 1000 s and 1030 s update the time without flagging a change; a use at 1060 s
            // flags it.
            if (antes == null || ahora - antes >= 60) usosCambiados = true
        }

        /** El año de la ficha, sacado de la caché de fondos. */
        fun anoDe(clave: String): String = sabidoDe(clave)?.third.orEmpty()

        /** Marca de tiempo de la ficha: "_cuando" o "cuando" si es positiva, o la que lleve el texto crudo. */
        fun cuandoDe(clave: String): Long? {
            leidas[clave]?.let { ficha ->
                val cuando = ficha.optLong("_cuando").takeIf { it > 0 }
                    ?: ficha.optLong("cuando").takeIf { it > 0 }
                if (cuando != null) return cuando
            }
            return crudas[clave]?.let { RecorteFichas.cuandoEnTexto(it) }
        }

        /** Fondo, título y año de una ficha; si es cruda se parsea sin guardarla en leidas. */
        private fun sabidoDe(clave: String): Triple<String, String, String>? {
            fondosSabidos[clave]?.let { return it }
            val ficha = leidas[clave] ?: crudas[clave]?.let {
                runCatching { JSONObject(it) }.getOrNull()
            } ?: return null
            val fecha = ficha.optString("release_date").ifEmpty { ficha.optString("first_air_date") }
            // "2019-05-01" gives "2019"; a missing or malformed date gives "".
            val ano = fecha.take(4).takeIf { it.length == 4 && it.all(Char::isDigit) }
                ?: ""
            val fondo = ficha.optString("backdrop_path")
            // The result is cached even without a backdrop, so fondoDe can return null again
            // without parsing.
            return Triple(fondo, ficha.optString("title").ifEmpty { ficha.optString("name") }, ano)
                .also { fondosSabidos[clave] = it }
        }

        /** El fondo y el título con año; null si la ficha no tiene fondo. */
        fun fondoDe(clave: String): Pair<String, String>? {
            val (fondo, titulo, ano) = sabidoDe(clave) ?: return null
            val etiqueta = conAno(titulo, ano)
            return (fondo to etiqueta).takeIf { fondo.isNotEmpty() }
        }

        /** Parsea la cruda la primera vez que se pide y la pasa a leidas. */
        private fun leer(clave: String): JSONObject? {
            leidas[clave]?.let { return it }
            // The ficha may have moved to leidas after the first read, so leidas is checked again.
            val cruda = crudas[clave] ?: return leidas[clave]
            val ficha = runCatching { JSONObject(cruda) }.getOrNull()
            if (ficha == null) {
                // Texto inválido: se descarta
                crudas.remove(clave, cruda)
                return null
            }
            SinopsisLimpia.enJson(ficha, titulosDeSerie(clave))
            // If another thread already stored a parsed ficha, that one is returned and this parse
            // is dropped.
            val ganadora = leidas.putIfAbsent(clave, ficha) ?: ficha
            // The two-argument remove leaves a newer text from ponerCrudas in place.
            crudas.remove(clave, cruda) // solo si nadie la ha cambiado entretanto
            return ganadora
        }

        /** Títulos de la serie a la que pertenece una clave de temporada. */
        fun titulosDeSerie(clave: String): List<String> {
            // "tv/1399/season/2" gives "1399", so the series ficha is read from "tv/1399".
            val serie = SERIE_DE.find(clave)?.groupValues?.get(1) ?: return emptyList()
            return SinopsisLimpia.titulos(leer("tv/$serie"))
        }

        fun ponerCrudas(fichas: Map<String, String>) {
            // Keys that are already parsed keep their parsed ficha, so each key lives in only one
            // of the two maps.
            for ((clave, ficha) in fichas) if (!leidas.containsKey(clave)) crudas[clave] = ficha
        }

        /** Parsea la ficha sin guardarla en leidas. */
        fun deUnaVez(clave: String): JSONObject? {
            val ficha = leidas[clave] ?: crudas[clave]?.let { runCatching { JSONObject(it) }.getOrNull() }
            return ficha?.also { usar(clave) }
        }

        operator fun get(clave: String): JSONObject? = leer(clave)?.also { usar(clave) }

        val keys: Set<String> get() = leidas.keys + crudas.keys

        /** Lee antes todas las crudas para que salgan entre las entradas. */
        val entries: Set<Map.Entry<String, JSONObject>> get() = crudas.keys.toList().forEach(::leer).let { leidas.entries }

        operator fun set(clave: String, ficha: JSONObject) {
            // Titles are applied before storing, and the cached size and backdrop are dropped so
            // they are recomputed.
            SinopsisLimpia.enJson(ficha, titulosDeSerie(clave))
            crudas.remove(clave)
            leidas[clave] = ficha
            tamanos.remove(clave)
            fondosSabidos.remove(clave)
            usar(clave)
        }

        /** Longitud del texto de la ficha; 0 si no está. */
        fun tamano(clave: String): Int = crudas[clave]?.length
            ?: tamanos[clave]
            ?: leidas[clave]?.toString()?.length?.also { tamanos[clave] = it }
            ?: 0

        fun remove(clave: String) {
            crudas.remove(clave)
            leidas.remove(clave)
            tamanos.remove(clave)
            fondosSabidos.remove(clave)
        }

        /** El texto de la ficha: la leída serializada o, si no, la cruda. */
        fun texto(clave: String): String? = leidas[clave]?.toString() ?: crudas[clave]

        fun escribir(destino: Writer) {
            var primera = true
            val escritas = HashSet<String>()
            destino.append("{")
            // Las leídas se recorren también al final, por si alguna cruda pasó a leidas entretanto.
            fun deLeidas() {
                for ((clave, ficha) in leidas) {
                    if (!escritas.add(clave)) continue
                    if (!primera) destino.append(",")
                    destino.append(JSONObject.quote(clave)).append(":")
                    // Se guarda la talla del serializado para que tamano no tenga que volver a generarlo.
                    ficha.toString().also { medida ->
                        tamanos[clave] = medida.length
                        destino.append(medida)
                    }
                    primera = false
                }
            }
            deLeidas()
            for ((clave, ficha) in crudas) {
                // Each key is written once, so the output stays a valid object.
                if (leidas.containsKey(clave) || !escritas.add(clave)) continue
                if (!primera) destino.append(",")
                destino.append(JSONObject.quote(clave)).append(":").append(ficha)
                primera = false
            }
            deLeidas()
            destino.append("}")
        }

        /** Una línea por ficha con su último uso. */
        fun escribirUsos(destino: Writer) {
            // The flag is cleared before writing, so a use recorded during the write flags it
            // again.
            usosCambiados = false
            for ((clave, cuando) in usos) {
                destino.appendLine(RecorteFichas.aLinea(clave, cuando))
            }
        }

        companion object {
            private val SERIE_DE = Regex("^tv/(-?\\d+)/season/")

            /**
             * Separa el texto de un objeto JSON en sus claves y el texto crudo de cada valor,
             * sin parsear los valores. Si una clave no se puede leer, devuelve lo indexado hasta ahí.
             */
            fun indexar(texto: String): Map<String, String> {
                val map = HashMap<String, String>()
                var i = texto.indexOf('{') + 1
                val length = texto.length
                // Without a '{', indexOf gives -1, so i starts at 0 and the loop never runs: "abc"
                // gives an empty map.
                while (i in 1 until length) {
                    while (i < length && (texto[i].isWhitespace() || texto[i] == ',')) i++
                    if (i >= length || texto[i] != '"') break
                    var fin = i + 1
                    while (fin < length && texto[fin] != '"') {
                        // A backslash skips the next character, so an escaped quote such as "a\"b"
                        // does not end the key.
                        if (texto[fin] == '\\') fin++
                        fin++
                    }
                    val clave = try {
                        // ++fin takes in the closing quote so the tokenizer gets a whole JSON
                        // string and unescapes it.
                        JSONTokener(texto.substring(i, ++fin)).nextValue() as String
                    } catch (e: Exception) {
                        return map
                    }
                    while (fin < length && texto[fin] != ':') fin++
                    do fin++ while (fin < length && texto[fin].isWhitespace())
                    // El valor acaba en la primera coma o cierre fuera de cadenas y anidamientos
                    var enCadena = false
                    var hondura = 0
                    i = fin
                    while (i < length) {
                        val c = texto[i]
                        if (enCadena) {
                            if (c == '"') enCadena = false else if (c == '\\') i++
                        } else when (c) {
                            '"' -> enCadena = true
                            ',' -> if (hondura == 0) break
                            '[', '{' -> hondura++
                            ']', '}' -> if (hondura != 0) hondura-- else break
                        }
                        i++
                    }
                    // The value keeps its raw text, so {"a": [1,2] ,"b":3} gives "[1,2]" and "3".
                    map[clave] = texto.substring(fin, i).trim()
                }
                return map
            }
        }
    }
}
