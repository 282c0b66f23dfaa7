/*
 * Suspends until each job in busquedas has finished, joining them one by one, then clears
 * buscandoAun.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

internal suspend fun esperarBusquedas(busquedas: List<Job>, buscandoAun: MutableState<Boolean>) {
   val pendientes = busquedas.iterator()

    while (pendientes.hasNext()) {
       pendientes.next().join()
    }

   buscandoAun.value = false
}
