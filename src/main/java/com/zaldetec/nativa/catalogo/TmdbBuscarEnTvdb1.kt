/*
 * Builds a suspend block that runs a TVDB search for the text in "multi" mode.
 */
package com.zaldetec.nativa.catalogo

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal fun TmdbBuscarEnTvdb1(
    texto: String
): suspend CoroutineScope.() -> List<*> = {
        try {
            Libre.buscarEnTvdb(texto, "multi")
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation spreads instead of turning into an empty
            // result.
            throw e
        } catch (e: Exception) {
            emptyList<Any?>()
        }
    }
