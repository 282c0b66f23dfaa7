/*
 * Fetches TVDB title fichas, episode lists, sagas and people through Tvdb.deLaApp, and keeps them
 * in memory for the session and as JSON files under the app cache folder. Each public entry point
 * (de, capitulos, saga, persona) first checks an enable flag and then a memory map. Except for
 * persona, misses go through unaVez, so concurrent callers share one Deferred that runs in the
 * object's own scope. The traer functions then try the disk copy, which must pass a freshness
 * check, before going to the network, and store what they fetch in both memory and disk. iniciar
 * must run first for the disk layer to exist.
 */
package com.zaldetec.nativa.catalogo

import android.content.Context

import com.zaldetec.nativa.datos.Limpieza
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Seguro
import com.zaldetec.nativa.datos.Topes

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Fichas, capítulos, sagas y personas de TVDB pedidos con la clave de la app,
 * con caché en memoria para la sesión y en disco entre sesiones.
 */
object FichaTvdb {

    /**
     * Name of the subfolder created inside the app's cacheDir that holds every ficha, chapter list
     * and saga file.
     */
    private const val CARPETA = "tvdb_fichas"

    /** Carpeta de la caché en disco; null hasta [iniciar]. */
    @Volatile private var carpeta: File? = null

    /** Alcance propio de la caché: una petición no ha de vivir lo que su pantalla. */
    private val alcance =
        CoroutineScope(SupervisorJob() + Dispatchers.Default + Seguro)

    /** Fichas ya traídas en esta sesión, por clave. */
    private val sabido = ConcurrentHashMap<String, FichaDeTvdb>()

    /** Qué ficha anda ya pidiéndose: una sola petición por clave e idioma. */
    private val enCurso = ConcurrentHashMap<String, Deferred<FichaDeTvdb>>()

    /**
     * Listas de capítulos ya leídas en esta sesión, con el momento en que se
     * bajaron.
     */
    private val caps = ConcurrentHashMap<String, Pair<Long, List<CapLibre>>>()

    /** Qué lista de capítulos anda ya bajándose. */
    private val capsEnCurso = ConcurrentHashMap<String, Deferred<List<CapLibre>?>>()

    /** Fichas de persona ya leídas, las más usadas. */
    private val personas: MutableMap<Int, JSONObject> = Topes.masUsados(300)

    /** Sagas ya leídas en esta sesión, por saga y por idioma en que se pidieron. */
    private val sagas = ConcurrentHashMap<String, SagaTvdb>()

    /** Qué saga anda ya bajándose: una sola petición. */
    private val sagasEnCurso = ConcurrentHashMap<String, Deferred<SagaTvdb?>>()

    /** Escrituras a disco: cada 50 se pide una limpieza de la carpeta. */
    private val escritas = AtomicInteger(0)

    /**
     * Until this runs, archivo returns null, so every disk read returns null and every disk write
     * is skipped without error; only the memory maps work.
     */
    fun iniciar(context: Context) {
        carpeta = File(context.cacheDir, CARPETA)
    }

    /**
     * Same name the disk cache uses: slashes become underscores and ".json" is appended, so
     * "movie/603" maps to "movie_603.json".
     */
    fun archivoDe(clave: String): String = nombreDe(clave)

    // ---------- La ficha ----------

    /**
     * La ficha de ese título en TVDB, en el idioma del móvil. [FichaDeTvdb.NADA]
     * si TVDB está apagado para esa clave, no la conoce o la petición falló.
     */
    suspend fun de(clave: String): FichaDeTvdb {
        // When TVDB is off for this key, the call returns at once without touching the caches or
        // the network.
        if (!ImagenesTvdb.activoPara(clave)) return FichaDeTvdb.NADA

        // The language is part of both the freshness check and the in-flight key, so switching the
        // phone language makes a cached ficha stale and starts a separate request.
        val lengua = idioma()
        sabido[clave]?.let { if (it.vigente(ahora(), lengua)) return it }

        // Dos clientes a la vez por el mismo título comparten una sola petición.
        return try {
            // The Deferred runs in alcance, so cancelling this caller does not stop the shared
            // fetch. Only the caller's await throws CancellationException, which is rethrown. A
            // failure inside the fetch comes out of await as an ordinary exception and is turned
            // into NADA.
            unaVez(enCurso, "$clave|$lengua") { traer(clave, lengua) }.await()
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            Log.w("PlayerStream", "TVDB (app) ficha $clave: ${e.javaClass.simpleName}")
            FichaDeTvdb.NADA
        }
    }

    /**
     * Lookup order is disk copy, then ImagenesTvdb.de, then the network; every ficha returned
     * here, including the empty id-0 one, is stored in sabido.
     */
    internal suspend fun traer(clave: String, idioma: String): FichaDeTvdb {
        // The disk read runs on the IO dispatcher; a stored ficha that fails vigente is ignored
        // and a fresh one is fetched below.
        withContext(Dispatchers.IO) { leer(clave) }?.let {
            if (it.vigente(ahora(), idioma)) {
                sabido[clave] = it
                return it
            }
        }

        val de = ImagenesTvdb.de(clave)
        // NADA or a negative id returns NADA without caching anything, so the next call tries
        // again; only id 0 is treated as a settled "no ficha".
        if (de === DeTvdb.NADA || de.id < 0) return FichaDeTvdb.NADA

        val tvdb = if (de.id == 0) {
            // Ya se sabe que no tiene ficha: una ficha vacía, sin el viaje.
            FichaDeTvdb(0, ahora(), idioma)
        } else {
            // A null from buscar means no response arrived; returning before the cache writes
            // below keeps a network failure from being remembered.
            buscar(clave, de.id, idioma) ?: return FichaDeTvdb.NADA
        }

        sabido[clave] = tvdb
        // The empty id-0 ficha is also written, so later sessions skip the trip until it goes
        // stale.
        withContext(Dispatchers.IO) { escribir(clave, tvdb) }
        return tvdb
    }

    private suspend fun buscar(clave: String, id: Int, idioma: String): FichaDeTvdb? {
        // Only keys starting with "movie/" use the movies endpoint; any other key is looked up as
        // a series.
        val esPeli = clave.startsWith("movie/")
        val ruta = (if (esPeli) "/movies/" else "/series/") + id
        // Null = no hubo respuesta: nada que cachear. Sin ficha llega como objeto vacío.
        val respuesta = Tvdb.deLaApp.pedir("$ruta/extended", "meta" to "translations") ?: return null
        // An empty or missing data object becomes a ficha with id 0, which traer caches as "known
        // to have no ficha".
        val d = respuesta.optJSONObject("data")
        if (d == null || d.length() == 0) return FichaDeTvdb(0, ahora(), idioma)

        var tvdb = armar(id, d, idioma, esPeli)

        // Sin traducciones en el extended: se piden aparte, en el idioma pedido
        // y en inglés.
        if (!d.has("translations")) {
            // distinct avoids a second request when idioma is already "eng". Each answer only
            // fills fields that are still null, so values taken from the extended response always
            // win.
            for (lengua in listOf(idioma, "eng").distinct()) {
                val traduccion = Tvdb.deLaApp.pedir("$ruta/translations/$lengua")
                    ?.optJSONObject("data") ?: continue
                // Alias names are not used as titles, but the overview of the same translation
                // still is.
                val nombre = texto(traduccion, "name")?.takeIf { !traduccion.optBoolean("isAlias") }
                val resumen = texto(traduccion, "overview")
                tvdb = if (lengua == idioma) {
                    tvdb.copy(titulo = tvdb.titulo ?: nombre, sinopsis = tvdb.sinopsis ?: resumen)
                } else {
                    tvdb.copy(tituloEn = tvdb.tituloEn ?: nombre, sinopsisEn = tvdb.sinopsisEn ?: resumen)
                }
            }
        }

        // Log summary only: each of the two fields reports which language filled it, or "—" when
        // neither did.
        val idio = if (tvdb.titulo != null) idioma else if (tvdb.tituloEn != null) "eng" else "—"
        val sin = if (tvdb.sinopsis != null) idioma else if (tvdb.sinopsisEn != null) "eng" else "—"
        val gente = tvdb.personas.count { it.tipo == 3 }
        val tv = if (!esPeli) ", ${tvdb.estado.ifEmpty { "sin estado" }}" else ""
        Log.i(
            "PlayerStream",
            "TVDB (app) ficha: $clave → $id (título $idio, sinopsis $sin, $gente del reparto, ${tvdb.videos.size} tráileres$tv)"
        )
        return tvdb
    }

    /**
     * Builds the ficha from the extended data object alone; the separate translation requests in
     * buscar only patch what this leaves null.
     */
    private fun armar(id: Int, d: JSONObject, idioma: String, esPeli: Boolean): FichaDeTvdb {
        val traduccionesJson = d.optJSONObject("translations")
        val origenCod = texto(d, "originalLanguage").orEmpty()
        // The untranslated overview is added as one more translation tagged with the
        // original-language code, so enIdioma can select it like any other language. Without that
        // code it is left out.
        val sScreos = traducciones(traduccionesJson?.optJSONArray("overviewTranslations"), "overview") +
            listOfNotNull(
                texto(d, "overview")?.let { o ->
                    if (origenCod.isNotEmpty()) TraduccionTvdb(origenCod, o) else null
                }
            )
        val tScreos = traducciones(traduccionesJson?.optJSONArray("nameTranslations"), "name")

        val actores = ArrayList<PersonaTvdb>()
        // Characters without a person name, or whose oficio is not in DE_LA_FICHA, are dropped
        // before resumirPersonas sees them.
        val personajes = d.optJSONArray("characters")
        if (personajes != null) {
            for (i in 0 until personajes.length()) {
                val m = personajes.optJSONObject(i) ?: continue
                val nombre = texto(m, "personName") ?: continue
                val papel = ElegirFichaTvdb.oficio(m.optInt("type"), texto(m, "peopleType"))
                if (papel !in ElegirFichaTvdb.DE_LA_FICHA) continue
                actores.add(
                    PersonaTvdb(
                        id = m.optInt("peopleId"),
                        nombre = nombre,
                        papel = texto(m, "name").orEmpty(),
                        foto = Tvdb.foto(texto(m, "personImgURL") ?: texto(m, "image")),
                        tipo = papel,
                        destacada = m.optBoolean("isFeatured"),
                        orden = m.optInt("sort")
                    )
                )
            }
        }

        // A trailer is kept only when claveYoutube extracts a key from its URL; entries without
        // one are skipped.
        val tvdbVideos = buildList {
            val trailers = d.optJSONArray("trailers")
            if (trailers != null) {
                for (i in 0 until trailers.length()) {
                    val t = trailers.optJSONObject(i) ?: continue
                    val key = ElegirFichaTvdb.claveYoutube(texto(t, "url")) ?: continue
                    add(
                        VideoLibre(
                            key,
                            ElegirFichaTvdb.idiomaCorto(texto(t, "language")),
                            texto(t, "name").orEmpty(),
                            true
                        )
                    )
                }
            }
        }

        // El mismo género puede venir repetido: uno basta.
        val generos = d.optJSONArray("genres")?.let { g ->
            buildList {
                // texto returns null for a non-object entry or a blank name, so such entries add
                // nothing.
                for (i in 0 until g.length()) texto(g.optJSONObject(i), "name")?.let { add(it) }
            }.distinct()
        } ?: emptyList()

        // Sin fecha de emisión: la del primer estreno, la primera publicación
        // con fecha o, a falta de todo, el 1 de enero del año.
        val anio = d.optString("year")
        // Worked example: with no firstAired, first_release date or dated release and year "1999",
        // the result is "1999-01-01". A year such as "99" or "" yields "". The take(10) below cuts
        // longer timestamps to the date part.
        val fecha = texto(d, "firstAired")
            ?: texto(d.optJSONObject("first_release"), "date")
            ?: d.optJSONArray("releases")?.let { r ->
                (0 until r.length()).firstNotNullOfOrNull { texto(r.optJSONObject(it), "date") }
            }
            ?: anio.takeIf { it.length == 4 && it.all(Char::isDigit) }?.let { "$it-01-01" }
            ?: ""

        // Picks the first remote id whose source name mentions imdb and whose id is exactly "tt"
        // plus 5 to 10 digits, e.g. "tt0133093"; otherwise "".
        val imdb = d.optJSONArray("remoteIds")?.let { r ->
            (0 until r.length()).mapNotNull { r.optJSONObject(it) }
                .firstOrNull {
                    it.optString("sourceName").contains("imdb", ignoreCase = true) &&
                        Regex("tt\\d{5,10}").matches(it.optString("id"))
                }?.optString("id")
        } ?: ""

        // Each list becomes (id, isOfficial, score) for elegirSaga; missing fields become 0 or
        // false.
        val listas = d.optJSONArray("lists")?.let { l ->
            buildList {
                for (i in 0 until l.length()) {
                    val m = l.optJSONObject(i) ?: continue
                    add(Triple(m.optInt("id"), m.optBoolean("isOfficial"), m.optLong("score")))
                }
            }
        } ?: emptyList()

        // minutos uses runtime when it is positive, else averageRuntime, which is 0 when absent.
        // Videos are deduplicated by YouTube key, keeping the first.
        return FichaDeTvdb(
            id = id,
            cuando = ahora(),
            idioma = idioma,
            titulo = ElegirFichaTvdb.enIdioma(tScreos, idioma),
            tituloEn = ElegirFichaTvdb.enIdioma(tScreos, "eng"),
            sinopsis = ElegirFichaTvdb.enIdioma(sScreos, idioma),
            sinopsisEn = ElegirFichaTvdb.enIdioma(sScreos, "eng"),
            original = texto(d, "name").orEmpty(),
            idiomaOriginal = ElegirFichaTvdb.idiomaCorto(origenCod),
            estado = texto(d.optJSONObject("status"), "name").orEmpty(),
            minutos = d.optInt("runtime").takeIf { it > 0 } ?: d.optInt("averageRuntime"),
            personas = ElegirFichaTvdb.resumirPersonas(actores),
            videos = tvdbVideos.distinctBy { it.clave },
            generos = generos,
            cert = ElegirFichaTvdb.certEeuu(d.optJSONArray("contentRatings"), esPeli),
            saga = ElegirFichaTvdb.elegirSaga(listas),
            fecha = fecha.take(10),
            imdb = imdb
        )
    }

    /**
     * Entries without a language or without text in the requested field are skipped; the isAlias
     * flag is carried so callers can tell aliases apart.
     */
    private fun traducciones(array: JSONArray?, campo: String): List<TraduccionTvdb> {
        if (array == null) return emptyList()
        val lista = ArrayList<TraduccionTvdb>()
        for (i in 0 until array.length()) {
            val m = array.optJSONObject(i) ?: continue
            val lengua = texto(m, "language") ?: continue
            val valor = texto(m, campo) ?: continue
            lista.add(TraduccionTvdb(lengua, valor, m.optBoolean("isAlias")))
        }
        return lista
    }

    /**
     * La ficha guardada de esa clave, o null si no hay nada bueno que leer.
     * Una ficha con id pero sin géneros, certificación o saga es de la forma
     * vieja y se vuelve a pedir.
     */
    internal fun leer(clave: String): FichaDeTvdb? {
        // Any IO or JSON error ends in the catch below and yields null, which callers treat as
        // "not on disk".
        try {
            val f = archivo(nombreDe(clave))?.takeIf { it.exists() } ?: return null
            val j = JSONObject(f.readText())
            // Fichas with a positive id must carry all three newer fields or they are refetched.
            // Id-0 fichas are accepted without them, since they have nothing to show.
            if (j.optInt("id") > 0 && !j.has("generos")) return null
            if (j.optInt("id") > 0 && !j.has("cert")) return null
            if (j.optInt("id") > 0 && !j.has("saga")) return null

            // Missing arrays are read as empty, so an id-0 ficha loads with no people, videos or
            // genres.
            val reparto = j.optJSONArray("personas") ?: JSONArray()
            val tresDores = j.optJSONArray("videos") ?: JSONArray()
            val generos = j.optJSONArray("generos") ?: JSONArray()
            // getInt and getLong throw when id or cuando is missing, so such a file is rejected
            // through the catch rather than loaded with zeros.
            return FichaDeTvdb(
                id = j.getInt("id"),
                cuando = j.getLong("cuando"),
                idioma = j.optString("idioma"),
                titulo = texto(j, "titulo"),
                tituloEn = texto(j, "tituloEn"),
                sinopsis = texto(j, "sinopsis"),
                sinopsisEn = texto(j, "sinopsisEn"),
                original = j.optString("original"),
                idiomaOriginal = j.optString("idiomaOriginal"),
                estado = j.optString("estado"),
                minutos = j.optInt("minutos"),
                personas = buildList {
                    // The one-letter keys are the ones escribir writes; a non-object entry is
                    // skipped.
                    for (i in 0 until reparto.length()) {
                        val m = reparto.optJSONObject(i) ?: continue
                        add(
                            PersonaTvdb(
                                m.optInt("i"),
                                m.optString("n"),
                                m.optString("p"),
                                texto(m, "f"),
                                m.optInt("t"),
                                m.optBoolean("d"),
                                m.optInt("o")
                            )
                        )
                    }
                },
                videos = buildList {
                    for (i in 0 until tresDores.length()) {
                        val t = tresDores.optJSONObject(i) ?: continue
                        add(
                            VideoLibre(
                                t.optString("k"),
                                t.optString("l"),
                                t.optString("n"),
                                true
                            )
                        )
                    }
                },
                generos = buildList {
                    for (i in 0 until generos.length()) {
                        // Empty strings, including non-string entries that optString turns into
                        // "", are dropped.
                        generos.optString(i).takeIf(String::isNotEmpty)?.let { add(it) }
                    }
                },
                cert = j.optString("cert"),
                saga = j.optInt("saga", -1),
                fecha = j.optString("fecha"),
                imdb = j.optString("imdb")
            )
        } catch (_: Exception) {
        }
        // Reached only after an exception; a missing file returns earlier.
        return null
    }

    /**
     * Mirrors leer: null text fields are omitted, and texto turns their absence back into null.
     */
    internal fun escribir(clave: String, tvdb: FichaDeTvdb) {
        val f = archivo(nombreDe(clave)) ?: return
        val j = JSONObject()
            .put("id", tvdb.id)
            .put("cuando", tvdb.cuando)
            .put("idioma", tvdb.idioma)
            .put("original", tvdb.original)
            .put("idiomaOriginal", tvdb.idiomaOriginal)
            .put("estado", tvdb.estado)
            .put("minutos", tvdb.minutos)
        tvdb.titulo?.let { j.put("titulo", it) }
        tvdb.tituloEn?.let { j.put("tituloEn", it) }
        tvdb.sinopsis?.let { j.put("sinopsis", it) }
        tvdb.sinopsisEn?.let { j.put("sinopsisEn", it) }
        j.put(
            "personas",
            JSONArray(
                tvdb.personas.map { p ->
                    val m = JSONObject()
                        .put("i", p.id)
                        .put("n", p.nombre)
                        .put("p", p.papel)
                        .put("t", p.tipo)
                        .put("d", p.destacada)
                        .put("o", p.orden)
                    p.foto?.let { m.put("f", it) }
                    m
                }
            )
        )
        j.put(
            "videos",
            JSONArray(
                tvdb.videos.map { v ->
                    JSONObject().put("k", v.clave).put("l", v.idioma).put("n", v.nombre)
                }
            )
        )
        // generos, cert and saga are always written, so a ficha saved here passes leer's format
        // check.
        j.put("generos", JSONArray(tvdb.generos))
        j.put("cert", tvdb.cert)
        // The saga is always written, -1 included, so [leer] can tell this form from the old one.
        j.put("saga", tvdb.saga)
        // Empty fecha and imdb are left out; leer's optString turns their absence back into "".
        if (tvdb.fecha.isNotEmpty()) j.put("fecha", tvdb.fecha)
        if (tvdb.imdb.isNotEmpty()) j.put("imdb", tvdb.imdb)
        // Written through a temp file; a failed write is silent and only leads to a refetch later.
        escribirSeguro(f, j.toString())
    }

    // ---------- Los capítulos ----------

    /**
     * Los capítulos de la serie en ese idioma. Null si TVDB no está disponible
     * o no trajo qué mostrar.
     */
    suspend fun capitulos(id: Int, idioma: String, estricto: Boolean): List<CapLibre>? {
        // Unlike de, this also works when only the app key exists and the image switch is off.
        if (!ImagenesTvdb.activo && !Tvdb.hayClaveDeLaApp) return null
        // The same id|idioma key is used for the memory map, the in-flight map and the disk file;
        // estricto only changes how fresh a stored list must be.
        val key = "$id|$idioma"
        // The stored pair is (download time in seconds, list), and capitulosVigentes decides
        // freshness from that time and estricto.
        caps[key]?.let { (cuand, lista) ->
            if (ElegirFichaTvdb.capitulosVigentes(cuand, ahora(), estricto)) return lista
        }
        return try {
            // A null result is never put in caps, so the next call asks again.
            unaVez(capsEnCurso, key) { traerCapitulos(id, idioma, estricto) }.await()
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            Log.w("PlayerStream", "TVDB (app) capítulos $id: ${e.javaClass.simpleName}")
            null
        }
    }

    internal suspend fun traerCapitulos(id: Int, idioma: String, estricto: Boolean): List<CapLibre>? {
        val key = "$id|$idioma"

        // A disk copy that fails the freshness check is ignored and the list is downloaded again.
        withContext(Dispatchers.IO) { leerCapitulos(id, idioma) }?.let { enDisco ->
            if (ElegirFichaTvdb.capitulosVigentes(enDisco.first, ahora(), estricto)) {
                caps[key] = enDisco
                return enDisco.second
            }
        }

        // No response means null and nothing is cached.
        val episodios = Tvdb.episodiosDe(Tvdb.deLaApp, id, idioma) ?: return null
        val lista = ArrayList<CapLibre>()
        for (m in episodios) {
            // Sin temporada y número no hay dónde colocar el capítulo.
            if (m.isNull("seasonNumber") || m.isNull("number")) continue
            // Episodes lacking season or number were skipped above; other missing fields become
            // "", 0 or null.
            lista.add(
                CapLibre(
                    temporada = m.optInt("seasonNumber"),
                    numero = m.optInt("number"),
                    titulo = texto(m, "name").orEmpty(),
                    sinopsis = texto(m, "overview").orEmpty(),
                    imagen = Tvdb.foto(texto(m, "image")),
                    minutos = m.optInt("runtime"),
                    fecha = texto(m, "aired").orEmpty(),
                    id = m.optLong("id")
                )
            )
        }
        val titulos = lista.count { it.titulo.isNotEmpty() }
        val conSinopsis = lista.count { it.sinopsis.isNotEmpty() }
        Log.i(
            "PlayerStream",
            "TVDB (app) capítulos: $id en $idioma → ${lista.size} ($titulos con título, $conSinopsis con sinopsis)"
        )
        // An empty list is still cached with its timestamp, so a series with no placeable episodes
        // is not re-asked until it goes stale.
        caps[key] = ahora() to lista
        withContext(Dispatchers.IO) { escribirCapitulos(id, idioma, ahora(), lista) }
        return lista
    }

    internal fun leerCapitulos(id: Int, idioma: String): Pair<Long, List<CapLibre>>? {
        try {
            // File name example: id 81189 in "spa" gives caps_81189_spa.json, matching
            // escribirCapitulos.
            val f = archivo("caps_${id}_$idioma.json")?.takeIf { it.exists() } ?: return null
            val j = JSONObject(f.readText())
            val lista = j.optJSONArray("caps") ?: JSONArray()
            // A file without cuando throws here and is rejected, since freshness cannot be judged
            // without it.
            val cuando = j.getLong("cuando")
            val capitulos = ArrayList<CapLibre>()
            for (i in 0 until lista.length()) {
                val m = lista.optJSONObject(i) ?: continue
                // Positional arguments follow the same order as the named ones in traerCapitulos:
                // season, number, title, overview, image, minutes, date, id.
                capitulos.add(
                    CapLibre(
                        m.optInt("s"),
                        m.optInt("e"),
                        m.optString("n"),
                        m.optString("o"),
                        texto(m, "img"),
                        m.optInt("m"),
                        m.optString("f"),
                        m.optLong("i")
                    )
                )
            }
            return cuando to capitulos
        } catch (_: Exception) {
        }
        return null
    }

    /**
     * Short keys s, e, n, o, m, f, i and img are the ones leerCapitulos reads back.
     */
    internal fun escribirCapitulos(id: Int, idioma: String, cuando: Long, lista: List<CapLibre>) {
        val f = archivo("caps_${id}_$idioma.json") ?: return
        val j = JSONObject().put("cuando", cuando)
        val capitulos = lista.map { c ->
            val m = JSONObject()
                .put("s", c.temporada)
                .put("e", c.numero)
                .put("n", c.titulo)
                .put("o", c.sinopsis)
                .put("m", c.minutos)
                .put("f", c.fecha)
                .put("i", c.id)
            // The image key is written only when there is one, so texto reads its absence as null.
            c.imagen?.let { m.put("img", it) }
            m
        }
        escribirSeguro(f, j.put("caps", JSONArray(capitulos)).toString())
    }

    // ---------- La saga ----------

    /**
     * La saga de TVDB en el idioma del móvil; con [conTmdb], con el id de TMDB
     * de cada parte. Null si TVDB no está activo o la petición falló.
     */
    suspend fun saga(saga: Int, conTmdb: Boolean = false): SagaTvdb? {
        // A saga id of 0 or less, such as the -1 a ficha stores when it has none, returns null
        // without any lookup.
        if (!ImagenesTvdb.activo || saga <= 0) return null
        val lengua = idioma()
        val key = "$saga|$lengua"
        // With conTmdb, a cached saga counts only if every part already has a TMDB id; otherwise
        // traerSaga fills them in.
        sagas[key]?.let { s ->
            if (s.vigente(ahora(), lengua) && (!conTmdb || s.partes.all { it.tmdb != null })) return s
        }
        return try {
            // conTmdb is part of the in-flight key, so a request with ids and one without run as
            // separate jobs.
            unaVez(sagasEnCurso, "$key|$conTmdb") { traerSaga(saga, lengua, conTmdb) }.await()
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            Log.w("PlayerStream", "TVDB (app) saga $saga: ${e.javaClass.simpleName}")
            null
        }
    }

    /**
     * The saga comes from memory, then disk, then the network, each needing vigente for this
     * language; a network result is written to disk right away.
     */
    internal suspend fun traerSaga(saga: Int, idioma: String, conTmdb: Boolean): SagaTvdb? {
        val key = "$saga|$idioma"
        var s: SagaTvdb = sagas[key]?.takeIf { it.vigente(ahora(), idioma) }
            ?: withContext(Dispatchers.IO) { leerSaga(saga, idioma) }?.takeIf { it.vigente(ahora(), idioma) }
            ?: (buscarSaga(saga, idioma) ?: return null).also { nueva ->
                withContext(Dispatchers.IO) { escribirSaga(nueva) }
            }
        sagas[key] = s
        // Parts whose tmdb is 0 count as resolved, so only parts still null trigger the lookup
        // below.
        if (!conTmdb || s.partes.all { it.tmdb != null }) return s

        // Faltan ids de TMDB: se piden todos a la vez.
        val ms = coroutineScope {
            // All parts are looked up in parallel. If one throws, coroutineScope cancels the rest
            // and the error reaches saga, which logs it and returns null.
            s.partes.map { p -> async { tmdbDeTvdb(p.tipo, p.tvdb) } }.awaitAll()
        }
        // zip keeps the order of the parts. tmdbDeTvdb gives 0 for "no TMDB id" and null for "no
        // response", so only failed lookups are retried later.
        s = s.copy(partes = s.partes.zip(ms) { p, m -> p.copy(tmdb = m) })
        sagas[key] = s
        withContext(Dispatchers.IO) { escribirSaga(s) }

        // Log only: counts parts with a positive TMDB id, leaving out both 0 and null.
        val encima = s.partes.count { (it.tmdb ?: 0) > 0 }
        Log.i(
            "PlayerStream",
            "TVDB (app) saga $saga: «${s.titulo}», ${s.partes.size} partes, $encima con su id de TMDB"
        )
        return s
    }

    /**
     * A null response returns null, so nothing is cached and a later call retries.
     */
    private suspend fun buscarSaga(saga: Int, idioma: String): SagaTvdb? {
        val listaInfo = Tvdb.deLaApp.pedir("/lists/$saga/extended") ?: return null
        val d = listaInfo.optJSONObject("data")
        // Sin saga llega como objeto vacío.
        if (d == null || d.length() == 0) return SagaTvdb(saga, ahora(), idioma)

        val nombres = d.optJSONArray("nameTranslations")
        // nameTranslations is read as a list of language codes in which the saga has a name.
        val porAhi = if (nombres != null) (0 until nombres.length()).map { nombres.optString(it) } else emptyList()
        // A translation is requested only for a language other than "eng" that the saga lists;
        // otherwise the translated fields stay null.
        val nombrado = if (idioma == "eng" || idioma !in porAhi) {
            null
        } else {
            val traduccion = Tvdb.deLaApp.pedir("/lists/$saga/translations/$idioma")
            if (traduccion != null) {
                // Accepts data either as an array, taking its first element, or as a single
                // object.
                traduccion.optJSONArray("data")?.optJSONObject(0) ?: traduccion.optJSONObject("data")
            } else {
                null
            }
        }

        val entidades = d.optJSONArray("entities")
        // Entities are sorted by orderIndex, with entries lacking one going last. Each becomes a
        // film if movieId is positive, else a series if seriesId is, else it is dropped.
        val partes = (0 until (entidades?.length() ?: 0))
            .mapNotNull { entidades!!.optJSONObject(it) }
            .sortedBy { it.optInt("orderIndex", Int.MAX_VALUE) }
            .mapNotNull { m ->
                when {
                    m.optInt("movieId") > 0 -> ParteSaga("pelicula", m.optInt("movieId"))
                    m.optInt("seriesId") > 0 -> ParteSaga("serie", m.optInt("seriesId"))
                    else -> null
                }
            }

        // Positional order is id, time, language, translated name, the list's own name, translated
        // overview, own overview, parts; an overview that SinopsisLimpia leaves empty becomes
        // null.
        return SagaTvdb(
            saga,
            ahora(),
            idioma,
            texto(nombrado, "name"),
            texto(d, "name"),
            texto(nombrado, "overview")?.let { SinopsisLimpia.limpiar(it, emptyList()) }?.takeIf { it.isNotEmpty() },
            texto(d, "overview")?.let { SinopsisLimpia.limpiar(it, emptyList()) }?.takeIf { it.isNotEmpty() },
            partes
        )
    }

    /**
     * Parts with an unknown type are skipped; a part without "m" gets a null tmdb, so a conTmdb
     * request looks it up again.
     */
    internal fun leerSaga(saga: Int, idioma: String): SagaTvdb? {
        try {
            val f = archivo("saga_${saga}_$idioma.json")?.takeIf { it.exists() } ?: return null
            val j = JSONObject(f.readText())
            val lista = j.optJSONArray("partes") ?: JSONArray()
            val partes = ArrayList<ParteSaga>()
            for (i in 0 until lista.length()) {
                val m = lista.optJSONObject(i) ?: continue
                val tipo = m.optString("t").takeIf { it == "pelicula" || it == "serie" } ?: continue
                partes.add(ParteSaga(tipo, m.optInt("v"), if (m.has("m")) m.optInt("m") else null))
            }
            return SagaTvdb(
                j.getInt("id"),
                j.getLong("cuando"),
                j.optString("idioma"),
                texto(j, "nombre"),
                texto(j, "nombreEn"),
                texto(j, "resumen"),
                texto(j, "resumenEn"),
                partes
            )
        } catch (_: Exception) {
        }
        return null
    }

    /**
     * One file per saga and language, e.g. saga 42 in "spa" goes to saga_42_spa.json, the name
     * leerSaga reads.
     */
    internal fun escribirSaga(saga: SagaTvdb) {
        val f = archivo("saga_${saga.id}_${saga.idioma}.json") ?: return
        val j = JSONObject()
            .put("id", saga.id)
            .put("cuando", saga.cuando)
            .put("idioma", saga.idioma)
        saga.nombre?.let { j.put("nombre", it) }
        saga.nombreEn?.let { j.put("nombreEn", it) }
        saga.resumen?.let { j.put("resumen", it) }
        saga.resumenEn?.let { j.put("resumenEn", it) }
        val partes = saga.partes.map { p ->
            val m = JSONObject().put("t", p.tipo).put("v", p.tvdb)
            p.tmdb?.let { m.put("m", it) }
            m
        }
        j.put("partes", JSONArray(partes))
        escribirSeguro(f, j.toString())
    }

    /** El id de TMDB de una película o serie de TVDB, por sus ids remotos. */
    internal suspend fun tmdbDeTvdb(tipo: String, id: Int): Int? {
        // A "pelicula" part uses the movies endpoint and anything else the series endpoint; no
        // response returns null, which traerSaga keeps as unresolved.
        val respuesta = Tvdb.deLaApp.pedir(
            "/${if (tipo == "pelicula") "movies" else "series"}/$id/extended",
            "short" to "true"
        ) ?: return null
        return tmdbDeRemotos(respuesta.optJSONObject("data")?.optJSONArray("remoteIds"))
    }

    /**
     * Returns the first TheMovieDB.com entry whose id parses to a positive number, else 0; the
     * toInt below cannot fail because that was checked.
     */
    fun tmdbDeRemotos(array: JSONArray?): Int {
        if (array == null) return 0
        val remoto = (0 until array.length())
            .mapNotNull { array.optJSONObject(it) }
            .firstOrNull {
                it.optString("sourceName").equals("TheMovieDB.com", ignoreCase = true) &&
                    (it.optString("id").toIntOrNull() ?: 0) > 0
            }
        return remoto?.optString("id")?.toInt() ?: 0
    }

    // ---------- La persona ----------

    /** La ficha de persona de TVDB con sus traducciones. Null si no se pudo pedir. */
    suspend fun persona(id: Int): JSONObject? {
        // A hit returns the stored object, which may be empty for a person without a ficha.
        if (!ImagenesTvdb.activo) return null
        personas[id]?.let { return it }

        // Concurrent calls for the same id are not merged here; each one that misses the map sends
        // its own request. No response returns null and is not remembered.
        val de = Tvdb.deLaApp.pedir("/people/$id/extended", "meta" to "translations") ?: return null
        // Un objeto vacío también se recuerda: esa persona no tiene ficha.
        val d = de.optJSONObject("data") ?: JSONObject()
        personas[id] = d
        return d
    }

    // ---------- Utilidades ----------

    private fun nombreDe(clave: String) = clave.replace('/', '_') + ".json"

    /**
     * Maps the short language code from Tmdb to TVDB's code; the result keys fichas, chapters and
     * sagas.
     */
    private fun idioma() = Tvdb.idiomaDe(Tmdb.idiomaCorto)

    /**
     * Null until iniciar has run, which turns every disk read and write into a no-op.
     */
    private fun archivo(nombre: String): File? = carpeta?.let { File(it, nombre) }

    /**
     * Seconds, the unit of every cuando stored in memory and on disk.
     */
    internal fun ahora() = System.currentTimeMillis() / 1000

    /** El texto recortado de esa clave, o null si falta o queda vacío. */
    private fun texto(obj: JSONObject?, clave: String): String? {
        // A missing key, a JSON null, or text that is blank after trimming all yield null, so
        // callers can chain with ?: fallbacks.
        if (obj == null || obj.isNull(clave)) return null
        return obj.optString(clave).trim().ifEmpty { null }
    }

    /** Escribe a un temporal y lo renombra, para no dejar un archivo a medias. */
    private fun escribirSeguro(file: File, texto: String) {
        try {
            // The temp file sits next to the target, so the rename stays in the same folder.
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(texto)
            // If the rename fails, the old file is deleted and the rename is tried once more.
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
            // The counter is shared by fichas, chapters and sagas, so cleanup is requested on the
            // 50th, 100th, 150th write and so on. All errors are swallowed, so a failed write only
            // causes a refetch later.
            if (escritas.incrementAndGet() % 50 == 0) {
                Limpieza.tvdbFichasLuego()
            }
        } catch (_: Exception) {
        }
    }

    /** Una sola petición en curso por clave: quien llegue después espera la misma. */
    private fun <T> unaVez(
        mapa: ConcurrentHashMap<String, Deferred<T>>,
        key: String,
        bloque: suspend () -> T
    ): Deferred<T> {
        // Fast path: an in-flight job for this key is returned without creating a new one.
        mapa[key]?.let { return it }
        // Created LAZY so it does not run unless it wins the putIfAbsent below.
        val nuevo = alcance.async(start = CoroutineStart.LAZY, block = ejecutarTrabajoUnaVez(bloque))
        val previo = mapa.putIfAbsent(key, nuevo)
        // Another caller registered first: this copy is cancelled before it ever started, and the
        // winner is shared.
        if (previo != null) {
            nuevo.cancel()
            return previo
        }
        // The two-argument remove clears only this exact Deferred, so the next call after
        // completion starts a fresh job. Finished results live in the other caches, not here.
        nuevo.invokeOnCompletion { mapa.remove(key, nuevo) }
        // Started only after the removal hook is attached.
        nuevo.start()
        return nuevo
    }
}
