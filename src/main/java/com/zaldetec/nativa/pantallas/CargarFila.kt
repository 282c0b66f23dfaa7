/*
 * Rebuilds a home row: a fresh source with filler is made off the main thread, then max(habia,
 * filaPrimeros()) posters are requested from it, and these replace the row's list.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.State

import com.zaldetec.nativa.catalogo.Fuente

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun cargarFila(f: FilaDeInicio, nueva: () -> Fuente,
                       vistosAhora: State<Set<String>>, habia: Int) {
    val fuente = withContext(Dispatchers.Default) { rellenoCarteles(nueva, vistosAhora) }
    val nuevas = withContext(Dispatchers.Default) { nuevasCarteles(fuente, habia) }
    f.fuente = fuente
    f.obras.clear()
    f.obras.addAll(nuevas)
    // The row counts as finished once its source reports no more posters.
    f.acabada = !fuente.hayMas
    apuntarFallo(f, fuente)
}
