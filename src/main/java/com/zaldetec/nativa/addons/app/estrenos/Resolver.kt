package com.zaldetec.nativa.addons.app.estrenos

import com.zaldetec.nativa.catalogo.Tmdb

// identificador de TMDb del estreno
internal suspend fun resolver(e: Estreno): String? {
    // A stored tmdb id is returned without any lookup.
    e.tmdb?.let { return it }
    val wanted = if (e.tipo == "pelicula") "movie" else "tv"
    // solo si TMDb da el mismo tipo que el estreno
    suspend fun deImdb(imdb: String): String? {
        val r = Tmdb.deImdb(imdb, e.tipo) ?: return null
        if (r.second != e.tipo) return null
        // A missing or non-positive id counts as no match.
        return r.first?.optLong("id")?.takeIf { it > 0 }?.toString()
    }
    // 1) el imdb del estreno
    e.imdb?.let { deImdb(it) }?.let { return it }
    // 2) los enlaces de la ficha de PlayMax
    e.playmax?.let { id ->
        for ((proveedor, ref) in FuentePlayMax.enlaces(id)) when {
            // A "movie/123" ref yields "123"; refs of the other type are skipped.
            proveedor == "tmdb"
                    && ref.startsWith("$wanted/") -> return ref.substringAfter('/')
            proveedor == "imdb" -> deImdb(ref)?.let { return it }
        }
    }
    // 3) por el título, acotado al año si lo hay
    val hits = (try { Tmdb.buscar(e.titulo) } catch (ex: Exception) { emptyList() })
            .filter { it.optString("media_type") == wanted }
    // Search errors give no hits; a year match wins, else the first hit.
    return (hits.firstOrNull {
        e.anio.isNotEmpty() && (it.optString("release_date")
                .ifEmpty { it.optString("first_air_date") }).startsWith(e.anio)
    } ?: hits.firstOrNull())?.optLong("id")?.takeIf { it > 0 }?.toString()
}
