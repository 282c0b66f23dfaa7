/*
 * Runs buscarSagaBuscar on the same states after an 800 ms pause.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun buscarSagaEsperado(q: MutableState<String>, buscado: MutableState<String>, resultados: MutableState<List<PeliculaCat>?>) {
    // delay is cancellable, so a coroutine cancelled during the pause ends here without searching.
    delay(800)
    buscarSagaBuscar(q, buscado, resultados)
}
