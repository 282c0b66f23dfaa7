package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Idiomas
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.RecorteFichas
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

object Tmdb {

    val clave: String? get() = Comunes.clave("tmdb_clave")
    val esLibre: Boolean get() = clave == null

    val idioma: String get() = Idiomas.tmdb()
    /**
     * For example, "es-ES" gives "es".
     */
    val idiomaCorto: String get() = idioma.take(2)

    @Volatile var cambios = 0L
        private set

    @Volatile private var cargado = false
    val estaCargado: Boolean get() = cargado

    @Volatile var deInicio: (() -> Unit)? = null

    @Volatile private var ultimoTotal = 0

    internal val fichas = Fichas()

    /** Géneros ya leídos, por tipo e idioma ("pelicula_es-ES"). */
    private val generos = HashMap<String, Map<Int, String>>()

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

    /** Un cerrojo por id de TVDB, para no pedir la misma serie dos veces a la vez. */
    private val deTvdb = ConcurrentHashMap<String, Mutex>()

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
    suspend fun descubrir(tipo: String, params: Map<String, Any>, paginas: Int): Pair<List<Obra>, Int> {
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
    suspend fun descubrirCrudo(tipo: String, params: Map<String, Any>, paginas: Int): List<JSONObject> {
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

    fun elegidoPara(tipo: String, j: JSONObject?): String? =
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

}
