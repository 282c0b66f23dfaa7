package com.zaldetec.nativa.catalogo

/** Lee de TMDB la ficha de una película o serie por su id. */
suspend fun traerDeMeta(tipo: String, id: Long): Any? =
    Tmdb.traer("${if (tipo == "pelicula") "movie" else "tv"}/$id")
