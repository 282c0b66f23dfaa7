/*
 * Computes the occupied size through CalcularOcupado on the IO dispatcher, then writes the result
 * into ocupa.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ActualizarOcupado(private val ocupa: MutableState<Long?>) {
    suspend operator fun invoke() {
        ocupa.value = withContext<Long>(Dispatchers.IO) { CalcularOcupado().invoke() }
    }
}
