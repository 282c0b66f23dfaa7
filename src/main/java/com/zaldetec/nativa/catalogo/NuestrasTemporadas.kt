/*
 * Builds a map from season number to that season's episode array for a TV entry stored in
 * Tmdb.fichas, requesting every season concurrently and keeping only seasons that return episodes.
 */
package com.zaldetec.nativa.catalogo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.json.JSONArray

private suspend fun CoroutineScope.nuestrasTemporadas(tmdb: String): Map<Int, JSONArray> {
    val temporadas = Tmdb.fichas["tv/$tmdb"]?.optJSONArray("seasons") ?: return emptyMap()
    // A missing season_number becomes -1 and is dropped, and the set ensures each season is
    // requested once.
    val numeros = (0 until temporadas.length()).mapNotNull {
        temporadas.optJSONObject(it)?.optInt("season_number", -1)?.takeIf { n -> n >= 0 }
    }.toSet()
    // Todas las temporadas en paralelo; las que fallen se omiten.
    return numeros.map { n ->
        async {
            // A thrown error becomes null, so one failing season is left out instead of failing
            // the whole map.
            n to try {
                Tmdb.pedir("tv/$tmdb/season/$n")?.optJSONArray("episodes")
            } catch (e: Throwable) { null }
        }
    }.awaitAll().mapNotNull { (n, eps) -> eps?.let { n to it } }.toMap()
}
