/*
 * Runs buscarSagaBuscar at once on the same states, with no wait before the search.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState

internal suspend fun buscarSagaDirecto(q: MutableState<String>, buscado: MutableState<String>, resultados: MutableState<List<PeliculaCat>?>) {
    buscarSagaBuscar(q, buscado, resultados)
}
