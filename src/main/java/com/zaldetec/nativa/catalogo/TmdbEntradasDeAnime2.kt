/*
 * Resolves anime ids through Tmdb.idsDeAnime and fetches the metadata for each id in parallel.
 */
package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.addons.Addons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.json.JSONObject

/**
 * Only the first 40 ids are used, and each one gets its own async child. awaitAll waits for all of
 * them, and nulls are dropped afterwards.
 */
internal fun TmdbEntradasDeAnime2(
    url: String,
    clave: String,
    base: JSONObject
): suspend CoroutineScope.() -> List<Any> =
    {
        Tmdb.idsDeAnime(url, clave, base)
            .take(40)
            .map { x -> async { Addons.meta(url, x.tipo, x.id) } }
            .awaitAll()
            .filterNotNull()
    }
