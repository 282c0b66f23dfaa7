/*
 * Waits 400 ms, then clears x.sugeridas for queries shorter than two trimmed characters. Otherwise
 * it searches people on TMDB and stores up to eight id/name pairs that are not already in
 * f.personas.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Tmdb
import kotlinx.coroutines.delay

internal suspend fun sugerirPersonas(
    t: String,
    x: EstadoExplorar,
    f: FiltrosExplorar,
) {
    delay(400)
    if (t.trim().length < 2) {
        x.sugeridas = emptyList()
        return
    }
    // TMDB: búsqueda de personas; se guarda id+nombre para poder filtrar.
    val j = Tmdb.pedir(
        "search/person",
        arrayOf("query" to t.trim(), "include_adult" to "false"),
    )
    val res = j?.optJSONArray("results")
    // A null response or a missing results array yields an empty list, which still replaces
    // earlier suggestions.
    val lista = (0 until (res?.length() ?: 0)).map { res!!.getJSONObject(it) }
        .filter { o -> f.personas.none { it.first == o.optLong("id").toString() } } // no sugerir intérpretes ya elegidos
        .take(8).map { it.optLong("id").toString() to it.optString("name") }
    x.sugeridas = lista
}
