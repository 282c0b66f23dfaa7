/*
 * Supplies a suspend function that forwards the host, filters and page to Tmdb.descubrir.
 */
package com.zaldetec.nativa.catalogo

internal fun TmdbDestacadas1(): suspend (String, Map<String, Any>, Int) -> Pair<List<Obra>, Int> =
    { tmdbHost: String, filtros: Map<String, Any>, p: Int ->
            Tmdb.descubrir(tmdbHost, filtros, p)
        }
