package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.datos.Idiomas
import com.zaldetec.nativa.datos.Parental
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

object Tmdb {

    // Géneros de TMDb que se excluyen de discover/tv (parámetro `without_genres`).
    private val GENEROS_FUERA = setOf(10767, 10763, 10764)

    // Se enciende en cada poner(): hay cambios sin guardar.
    @Volatile private var sucio = false
    /** Versión de las fichas en caché: crece con cada poner(). */
    @Volatile var cambios = 0L
        private set
    /** Tamaño del tmdb.json que persistimos la última vez. */
    @Volatile var tamanoArchivo = 0L
        private set
    // Claves que hacen falta al arrancar; se vuelcan aparte en tmdb_inicio.json.
    @Volatile private var deInicio: () -> Set<String> = { emptySet() }
    internal val fichas = Fichas()
    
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
    private fun JSONObject.firmarLibre(): JSONObject {
        // This only stamps fiches in free mode; otherwise it leaves the JSON unchanged. "_cuando"
        // is in seconds, as `reciente` expects.
        if (esLibre) put("_libre_v", firmaLibre()).put("_cuando", System.currentTimeMillis() / 1000)
        return this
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
        coroutineScope {
            val movie = clave.startsWith("movie/")
            val imdb = imdbDe(clave, json)
            val entradas = LinkedHashMap<String, EntradaAnime>()
            if (imdb != null) {
                val meta = Addons.meta(addon, if (movie) "movie" else "series", imdb) as? JSONObject
                quedarseCon(listOfNotNull(meta), setOf(imdb), movie, entradas)
            }
            entradas.values
        }
    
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
    private suspend fun metaDeAddon(addon: String, clave: String, json: JSONObject?): Any? {
        if (!deSoloAnime(addon, clave)) {
            val id = idEnElAddon(addon, clave, json) ?: return null
            return Addons.meta(addon, if (clave.startsWith("movie/")) "movie" else "series", id)
        }
        // `desde` is compared as text, so "1998" sorts before "2003", and entries without
        // releaseInfo ("9999") come last.
        val anime = idsDeAnime(addon, clave, json).minByOrNull { it.desde } ?: return null
        return Addons.meta(addon, anime.tipo, anime.id)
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
}
