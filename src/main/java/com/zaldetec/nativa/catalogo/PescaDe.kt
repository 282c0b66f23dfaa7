/*
 * Builds the search state for an understood query. It starts example lookups and theme-to-keyword
 * lookups concurrently, then derives one discover filter map per requested type from keyword ids,
 * or from case-insensitively matched genre names when no ids resolved. It creates the Pesca,
 * records each example's key in its conocidos set so duplicate examples are dropped, and calls
 * paginas with 5 before returning the Pesca with the kept examples.
 */
package com.zaldetec.nativa.catalogo

import org.json.JSONObject

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Arma la pesca: filtros de discover por tipo, ejemplos nuevos y primeras páginas. */
internal suspend fun pescaDe(e: BuscarConIa.Entendido, frase: String): Pair<BuscarConIa.Pesca, List<JSONObject>> =
    coroutineScope {
        // Sin tipo concreto se buscan películas y series
        val tipos = when (e.tipo) {
            "serie" -> listOf("serie")
            "pelicula" -> listOf("pelicula")
            else -> listOf("pelicula", "serie")
        }
        val exD = e.ejemplos.filter { it.tipo in tipos }
            .map { async { BuscarConIa.deTmdb(it) } }
        val temasD = e.temas.map { async { BuscarConIa.temaId(it) } }
        // Themes that resolve to null are dropped, and repeated ids are kept once.
        val ids = temasD.awaitAll().filterNotNull().toSet().toList()
        val filtros = tipos.mapNotNull { t ->
            val gm = if (t == "pelicula") BuscarConIa.GENEROS_PELI else BuscarConIa.GENEROS_SERIE
            // Los géneros se buscan sin distinguir mayúsculas
            val gs = e.generos.mapNotNull { g ->
                gm.entries.firstOrNull { it.key.equals(g, ignoreCase = true) }?.value
            }.toSet().toList()
            // A type with neither keyword ids nor matching genres gets no entry, so filtros can
            // end up empty.
            if (ids.isEmpty() && gs.isEmpty()) return@mapNotNull null
            val campo = if (t == "pelicula") "primary_release_date" else "first_air_date"
            val f = buildMap {
                put("sort_by", "popularity.desc")
                // Keyword ids take precedence, and genres are used only when no id resolved.
                if (ids.isNotEmpty()) put("with_keywords", ids.joinToString("|"))
                else put("with_genres", gs.joinToString(","))
                // For example, desde 1990 on a movie gives primary_release_date.gte=1990-01-01.
                e.desde?.let { put("$campo.gte", "${it}-01-01") }
                e.hasta?.let { put("$campo.lte", "${it}-12-31") }
                e.pais?.let { put("with_origin_country", it) }
                e.idioma?.let { put("with_original_language", it) }
            }
            t to f
        }.toMap()
        val p = BuscarConIa.Pesca(frase, e, tipos, filtros)
        // add returns false for a key already seen, which filters out duplicate examples.
        val ejemplos = exD.awaitAll().filterNotNull().filter { p.conocidos.add(BuscarConIa.claveDe(it)) }
        BuscarConIa.paginas(p, 5)
        p to ejemplos
    }
