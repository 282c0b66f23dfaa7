package com.zaldetec.nativa.catalogo

import org.json.JSONArray
import org.json.JSONObject

/** Una película o serie tal y como la da TMDB. */
data class Obra(
    val tipo: String,          // "pelicula", "archivo" o, si no, serie
    val tmdb: String,
    val titulo: String,
    val cartel: String?,       // ruta del cartel en TMDB
    val fondo: String?,        // ruta del fondo en TMDB
    val fecha: String,         // fecha de estreno (o de primera emisión de la serie)
    val nota: Double,          // valoración media
    val votos: Int,            // nº de votos
    val popularidad: Double,   // popularidad TMDB
    /** Sinopsis en bruto (tal cual la da TMDB). Se accede ya limpia vía [sinopsis]. */
    private val sinopsisCruda: String,
    val generoIds: List<Int>,  // ids de género de TMDB
    val idioma: String,        // código del idioma original
    /** Títulos alternativos de TMDB, para limpiar la sinopsis. */
    private val otrosTitulos: List<String> = emptyList()
) {
    /** Sinopsis limpiada con [SinopsisLimpia] a partir de los títulos de la obra. */
    val sinopsis: String = SinopsisLimpia.limpiar(sinopsisCruda, otrosTitulos + titulo)

    /** Año (yyyy) */
    val anio: String get() = fecha.take(4)

    /** Clave única en el catálogo: movie/123 o tv/456. Los "archivo" llevan el identificador del ítem en el archivo (no son de TMDB). */
    val clave: String
        get() = if (tipo == "archivo") "archivo/$tmdb" else "${if (tipo == "pelicula") "movie" else "tv"}/$tmdb"

    /**
     * Fields missing from the TMDB item fall back to defaults instead of failing: zero for
     * numbers, empty strings, no genres.
     */
    companion object {
        /** Construye una Obra a partir del objeto JSON de un ítem de TMDB. */
        fun de(o: JSONObject, tipo: String): Obra {
            // Movies use title and release_date, series use name and first_air_date, and the
            // second key is read only when the first is empty. An empty poster or backdrop path
            // becomes null, a missing id gives tmdb "0", and a non-integer inside genre_ids makes
            // getInt throw.
            return Obra(
                tipo = tipo,
                tmdb = o.optLong("id").toString(),
                titulo = o.optString("title").ifEmpty { o.optString("name") },
                cartel = o.optString("poster_path").ifEmpty { null },
                fondo = o.optString("backdrop_path").ifEmpty { null },
                fecha = o.optString("release_date").ifEmpty { o.optString("first_air_date") },
                nota = o.optDouble("vote_average", 0.0),
                votos = o.optInt("vote_count", 0),
                popularidad = o.optDouble("popularity", 0.0),
                sinopsisCruda = o.optString("overview", ""),
                generoIds = o.optJSONArray("genre_ids")?.let {
                    (0 until it.length()).map { i -> it.getInt(i) }
                } ?: emptyList(),
                idioma = o.optString("original_language", ""),
                otrosTitulos = SinopsisLimpia.titulos(o)
            )
        }
    }
}
