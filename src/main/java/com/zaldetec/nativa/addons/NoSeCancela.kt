package com.zaldetec.nativa.addons

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Ejecuta [hacer] sin que la cancelación lo corte y se traga cualquier
 * excepción que lance.
 */
suspend fun noSeCancela(hacer: suspend () -> Unit) {
    // NonCancellable lets hacer run to the end even when the caller's job has already been
    // cancelled.
    withContext(NonCancellable) {
        try {
            hacer()
        } catch (e: Exception) {
            // cualquier fallo se ignora a propósito
        }
    }
}
