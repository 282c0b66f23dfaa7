/*
 * Wraps destacadas.llenar(i) in a suspend block that has a CoroutineScope receiver.
 */
package com.zaldetec.nativa.catalogo

import kotlinx.coroutines.CoroutineScope

internal fun TmdbDestacadasMas211(
    destacadas: Tmdb.Destacadas,
    i: Int
): suspend CoroutineScope.() -> Unit =
    { destacadas.llenar(i) }
