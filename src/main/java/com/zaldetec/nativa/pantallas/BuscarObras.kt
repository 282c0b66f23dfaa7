/*
 * Resolves a batch of meta objects concurrently with one async buscarObra each; results keep input
 * order, failures stay null.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Obra
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

private suspend fun buscarObras(trozo: List<JSONObject>, fijo: String): List<Obra?> = coroutineScope {
    trozo.map { async { buscarObra(it, fijo) } }.awaitAll()
}
