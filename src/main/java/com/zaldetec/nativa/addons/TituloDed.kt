/*
 * Holds one title's catalogue data and derives from it the genre ids, the genre names, a movie/ or
 * tv/ key and an Obra.
 */
package com.zaldetec.nativa.addons

import com.zaldetec.nativa.catalogo.Obra

class TituloDed(
    val tipo: String,
    val tmdb: String,
    val titulo: String,
    val fecha: String,
    val poster: String?,
    fondo: String?,
    val plot: String,
    genres: List<String>,
    val nota: Double,
    val hay4k: Boolean,
    val ultimo: String,
    val addon: String,
) {
    val fondo: String? = fondo
    /**
     * The genre list is processed once here; generoIds and generos read from that result on each
     * access.
     */
    private val deGeneros = GenerosDed.de(genres)

    /** Ids de los géneros según el tipo. */
    val generoIds: List<Int>
        get() = deGeneros.ids(tipo)
    val generos: List<String>
        get() = deGeneros.nombres

    /** Clave movie/<tmdb> o tv/<tmdb>. */
    val clave: String = (if (tipo == "pelicula") "movie/" else "tv/") + tmdb

    /**
     * Arguments go positionally in Obra's order, with fixed 0, 0.0 and empty-string values where
     * this class has no data.
     */
    fun obra(): Obra = Obra(tipo, tmdb, titulo, poster, fondo,
        fecha, nota, 0, 0.0, plot, generoIds, "")
}
