package com.zaldetec.nativa.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/** Si la app está en primer plano. */
object Delante {
    private val estado = MutableStateFlow(true)
    val flujo: StateFlow<Boolean> get() = estado
    val si get() = estado.value
    fun poner(valor: Boolean) { estado.value = valor }
    /** Suspende hasta que la app vuelva al primer plano (reanuda al instante si ya lo está). */
    suspend fun esperar() {
        // Only collects when in the background; first { it } resumes on the first true value and
        // then stops collecting.
        if (!estado.value) estado.first { it }
    }
}
