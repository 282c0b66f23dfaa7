package com.zaldetec.nativa.catalogo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.json.JSONObject

/** Obras de un trozo, en paralelo; una que falla queda en null. */
internal suspend fun CoroutineScope.obrasDeTrozo(
    trozo: List<JSONObject>, stremio: Catalogos.DeStremio, fijo: String
): List<Obra?> = trozo.map { async {
    // A failure becomes null instead of cancelling the other requests; results keep the order of
    // trozo.
    try { stremio.obraDe(it, fijo) } catch (e: Exception) { null }
} }.awaitAll()
