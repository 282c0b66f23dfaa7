package com.zaldetec.nativa.catalogo

import org.json.JSONArray
import org.json.JSONObject

/** Los metadatos (meta) de un addon de Stremio puestos con la forma de una ficha de TMDB. */
object DeAddon {

    /** Prefijos de id de los addons de anime. */
    private val DE_ANIME = listOf("kitsu", "mal", "anilist", "anidb")

    /** Si el addon solo conoce ids de anime (ni de IMDb ni de TMDB). */
    fun soloAnime(prefijos: List<String>): Boolean =
        prefijos.isNotEmpty() && prefijos.all { p -> DE_ANIME.any { p.startsWith(it) } }

    /** El id con el que preguntar al addon: el de TMDB si lo entiende, si no el de IMDb; null si ninguno. */
    fun idPara(prefijos: List<String>, tmdb: String, imdb: String?): String? = when {
        prefijos.any { it.startsWith("tmdb") } -> "tmdb:$tmdb"
        imdb != null && (prefijos.isEmpty() || prefijos.any { it.startsWith("tt") }) -> imdb
        else -> null
    }

    /** Si la ficha de TMDB es de anime: animación de origen japonés. */
    fun esAnime(ficha: JSONObject): Boolean {
        val generos = ficha.optJSONArray("genres")?.let { a -> (0 until a.length()).map { a.optJSONObject(it)?.optInt("id") } }
            ?: ficha.optJSONArray("genre_ids")?.let { a -> (0 until a.length()).map { a.optInt(it) } } ?: emptyList()
        val japonesa = ficha.optString("original_language") == "ja" ||
            ficha.optJSONArray("origin_country")?.toString()?.contains("\"JP\"") == true
        return 16 in generos && japonesa
    }

    /**
     * La ficha con lo del addon encima: título, sinopsis, fecha, duración y nota del meta. Con
     * [relleno], lo que el meta no trae se queda como en la ficha; sin él, se vacía.
     */
    fun sobreLaFicha(ficha: JSONObject, meta: JSONObject, pelicula: Boolean, relleno: Boolean, nombre: String, idioma: String): JSONObject {
        val r = JSONObject(ficha.toString())
        fun poner(clave: String, valor: Any?) {
            if (valor != null && valor.toString().isNotEmpty()) r.put(clave, valor)
            else if (!relleno) r.remove(clave)
        }
        val titulo = meta.optString("name").ifEmpty { null }
        poner(if (pelicula) "title" else "name", titulo)
        poner("overview", meta.optString("description").ifEmpty { null }?.let { SinopsisLimpia.limpiar(it, listOfNotNull(titulo)) })
        val fecha = meta.optString("released").take(10).ifEmpty { null }
        poner(if (pelicula) "release_date" else "first_air_date", fecha)
        if (pelicula) poner("runtime", meta.optString("runtime").filter(Char::isDigit).toIntOrNull())
        poner("vote_average", meta.optString("imdbRating").toDoubleOrNull())
        return r.put("_addon", nombre).put("_idioma_addon", idioma)
    }

    /** Un vídeo del meta como capítulo de TMDB. */
    private fun capitulo(v: JSONObject, temporada: Int, numero: Int, titulos: List<String>): JSONObject {
        val nombre = v.optString("name").ifEmpty { v.optString("title") }
        return JSONObject()
            .put("id", v.optString("id"))
            .put("season_number", temporada)
            .put("episode_number", numero)
            .put("name", nombre)
            .put("overview", SinopsisLimpia.limpiar(v.optString("overview").ifEmpty { v.optString("description") }, titulos + nombre))
            .put("still_path", v.optString("thumbnail").ifEmpty { null } ?: JSONObject.NULL)
            .put("air_date", v.optString("released").take(10))
    }

    /** Los capítulos del meta por temporada, cada temporada en orden de capítulo. */
    fun temporadas(meta: JSONObject, titulos: List<String> = emptyList()): Map<Int, JSONArray> {
        val videos = meta.optJSONArray("videos") ?: return emptyMap()
        val porTemporada = (0 until videos.length()).mapNotNull { videos.optJSONObject(it) }
            .groupBy { it.optInt("season", if (it.has("episode")) 1 else 0) }
        return porTemporada.toSortedMap().mapValues { (t, vs) ->
            JSONArray(vs.sortedBy { it.optInt("episode", it.optInt("number")) }.mapIndexed { i, v ->
                capitulo(v, t, v.optInt("episode", v.optInt("number", i + 1)), titulos)
            })
        }
    }

    /** Anime con una entrada por temporada: cada entrada pasa a ser la temporada siguiente. */
    fun juntarEntradas(entradas: List<JSONObject>, titulos: List<String> = emptyList()): Map<Int, JSONArray> {
        val out = LinkedHashMap<Int, JSONArray>()
        var n = 0
        for (e in entradas) {
            val propias = temporadas(e, titulos)
            val eps = propias.filterKeys { it > 0 }.values.flatMap { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            if (eps.isEmpty()) continue
            n++
            out[n] = JSONArray(eps.mapIndexed { i, c -> JSONObject(c.toString()).put("season_number", n).put("episode_number", i + 1) })
        }
        return out
    }

    /** Lo que el addon deja vacío (título, sinopsis, imagen, fecha) se rellena con nuestras temporadas. */
    fun conLoNuestro(temporadas: Map<Int, JSONArray>, nuestras: List<JSONObject>, idioma: String): Map<Int, JSONArray> {
        val porNumero = nuestras.associateBy { it.optInt("season_number") }
        return temporadas.mapValues { (t, eps) ->
            val nuestra = porNumero[t]?.optJSONArray("episodes") ?: return@mapValues eps
            val nuestros = (0 until nuestra.length()).mapNotNull { nuestra.optJSONObject(it) }.associateBy { it.optInt("episode_number") }
            JSONArray((0 until eps.length()).map { i ->
                val c = eps.getJSONObject(i)
                val n = nuestros[c.optInt("episode_number")] ?: return@map c
                for (k in listOf("name", "overview", "still_path", "air_date")) {
                    if (c.isNull(k) || c.optString(k).isEmpty() || (k == "name" && Tmdb.nombreGenerico(c.optString(k)))) {
                        n.opt(k)?.takeIf { it != JSONObject.NULL && it.toString().isNotEmpty() }?.let { c.put(k, it) }
                    }
                }
                c.put("_idioma", idioma)
            })
        }
    }
}
