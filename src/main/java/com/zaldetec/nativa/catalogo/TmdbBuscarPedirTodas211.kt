/*
 * Builds a suspend block that requests page p of search/multi for q with adult titles excluded.
 */
package com.zaldetec.nativa.catalogo

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal fun TmdbBuscarPedirTodas211(
    q: String,
    p: Int
): suspend CoroutineScope.() -> JSONObject? =
    {
        Tmdb.pedir(
            "search/multi",
            "query" to q, "include_adult" to "false", "page" to p
        )
    }
