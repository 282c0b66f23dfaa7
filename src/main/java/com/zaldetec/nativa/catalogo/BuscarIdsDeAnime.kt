package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.addons.Addons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.json.JSONObject

internal suspend fun CoroutineScope.buscarIdsDeAnime(
    clave: String,
    base: JSONObject?,
    url: String
): List<Any?> {
    val vacia = emptyList<Any?>()
    val esPelicula = clave.startsWith("movie/")
    val imdb = Tmdb.imdbDe(clave, base) ?: return vacia

    // Solo los catálogos de búsqueda de este addon.
    val catalogos = Proveedores.catalogosDeBusqueda()
        .filter { Addons.mismo(it.url, url) }
    if (catalogos.isEmpty()) return vacia
    // Se busca por título y por título original, sin repetir.
    val titulo = base?.optString(if (esPelicula) "title" else "name")
    val tituloOriginal = base?.optString(if (esPelicula) "original_title" else "original_name")
    // toSet drops a repeated title while keeping order, so title is searched before the original
    // title.
    val nombres = listOfNotNull(titulo, tituloOriginal)
        .map { it.trim() }.filter { it.isNotEmpty() }.toSet().toList()

    val idsVistos = LinkedHashMap<String, Tmdb.EntradaAnime>()
    val todas = mutableListOf<JSONObject>()
    for (nombre in nombres) {
        val consultas = catalogos.map { busqueda ->
            async { Addons.buscarEnCatalogo(url, busqueda.tipoStremio, busqueda.id, nombre) }
        }
        val lotes = consultas.awaitAll()
        // Throws only when every catalog returned null; an empty list still counts as an answer.
        // Throwing also skips the remaining names.
        if (lotes.all { it == null }) {
            // Ningún catálogo de este addon contestó.
            error("El addon no contesta.")
        }
        val lote = lotes.flatMap { it ?: emptyList() }
        todas += lote
        Tmdb.quedarseCon(lote, setOf(imdb), esPelicula, idsVistos)
        // The first name that yields a match ends the search, so later names are not queried.
        if (idsVistos.isNotEmpty()) break
    }
    if (idsVistos.isEmpty() && todas.isNotEmpty()) {
        // Sin coincidencias con este imdb: se prueba con los demás imdb que Libre conoce de la ficha.
        val nuestroNum = clave.substringAfter('/').substringBefore('/').toIntOrNull()
        val extra = nuestroNum?.let {
            Libre.imdbsDe(if (esPelicula) "pelicula" else "serie", it) - imdb
        } ?: emptySet()
        if (extra.isNotEmpty()) {
            Tmdb.quedarseCon(todas, extra.toSet(), esPelicula, idsVistos)
        }
    }
    return idsVistos.values.toList()
}
