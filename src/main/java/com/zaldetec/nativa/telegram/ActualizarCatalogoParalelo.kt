/*
 * Fetches every bot's catalogue in parallel, one coroutine each; results keep input order, with
 * failures returned as values.
 */
package com.zaldetec.nativa.telegram

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.actualizarCatalogoParalelo(bots: List<String>, forzar: Boolean) =
    bots.map { bot -> async { catalogoOrError(bot, forzar) } }.awaitAll()
