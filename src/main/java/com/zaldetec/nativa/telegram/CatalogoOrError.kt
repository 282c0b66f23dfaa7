/*
 * Returns one bot's catalogue, or the caught Exception itself instead of throwing it.
 */
package com.zaldetec.nativa.telegram

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.catalogoOrError(u: String, forzar: Boolean): Any =
    try {
        Bots.traerCatalogo(u, forzar)
    } catch (e: Exception) {
        e
    }
