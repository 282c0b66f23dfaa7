package com.zaldetec.nativa.addons

/** Marca la búsqueda como completa. Si es una película o el primer
 *  capítulo de la primera temporada, apunta el título como disponible
 *  cuando hubo enlaces, o lo olvida si no hubo enlaces ni fallos. */
fun pedirFinal(v: Enlaces.EnVivo) {
    v.completa = true
    // True for movies (no season) and for season 1 episode 1 only.
    val primero = v.temporada == null || (v.temporada == 1 && v.episodio == 1)
    if (primero && v.enlaces.isNotEmpty())
        // Key is type then id, e.g. "pelicula" with tmdb 603 gives "movie/603".
        Disponibles.apuntar("${if (v.tipo == "pelicula") "movie" else "tv"}/${v.tmdb}", true)
    else if (primero && v.fallos.isEmpty())
        Disponibles.olvidar(v.tipo, v.tmdb)
}
