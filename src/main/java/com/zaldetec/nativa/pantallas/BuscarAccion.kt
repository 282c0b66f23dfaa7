/*
 * Wraps a call to buscar as a no-argument function that passes the captured m, x, alcance and
 * state unchanged each time it is invoked.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.Medidas
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private class BuscarAccion(
    private val m: Medidas,
    private val x: EstadoExplorar,
    private val alcance: CoroutineScope,
    private val state: MutableState<Job?>,
) : () -> Unit {
    override fun invoke() {
        buscar(m, x, alcance, state)
    }
}
