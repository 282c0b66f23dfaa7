package com.zaldetec.nativa.addons.app.estrenos

/** Lo justo de una obra de TMDB para completar la tarjeta de un estreno. */
data class Peli(
    val id: Int,
    val tmdb: String,
    val imdb: String?,
    /** Título de película ("" en series). */
    val titulo: String,
    /** Nombre de serie ("" en películas). */
    val nombre: String,
    val anio: String,
    /** Rutas de TMDB del cartel y del fondo ("" si aún no se saben). */
    var cartel: String,
    var fondo: String,
    val ranking: Int,
    val nota: Double,
    val votos: Int,
    var generos: List<Int>,
    val serie: Boolean,
)
