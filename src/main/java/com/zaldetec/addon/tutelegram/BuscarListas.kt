package com.zaldetec.addon.tutelegram

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Búscalas todas a la vez, no una tras otra, y espera a que acaben todas.
 */
internal suspend fun AddonTuTelegram.buscarListas(titulos: List<String>, buscar: suspend (String) -> Any?): List<Any?> {
    return coroutineScope {
        // Results keep the order of titulos; one failure cancels the other searches and is
        // rethrown.
        titulos.map { t -> async { buscarTitulo(buscar, t) } }.awaitAll()
    }
}
