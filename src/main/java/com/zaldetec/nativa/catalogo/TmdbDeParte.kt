/*
 * Returns the part's stored tmdb id, and if it is null looks one up from tipo and tvdb.
 */
package com.zaldetec.nativa.catalogo

internal class TmdbDeParte(private val p: ParteSaga) {
    suspend operator fun invoke(): Int? = p.tmdb
        ?: FichaTvdb.tmdbDeTvdb(p.tipo, p.tvdb)
}
