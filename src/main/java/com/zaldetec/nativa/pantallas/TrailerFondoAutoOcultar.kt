package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Muestra u oculta los botones según el estado del tráiler. */
class TrailerFondoAutoOcultar(
    private val `fondo`: TrailerFondo,
    private val `botones`: MutableState<Boolean>,
    private val `primera`: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // While the trailer is not running, the buttons stay visible and primera is set again, so
        // the next start shows them once more.
        if (!`fondo`.va) {
            `botones`.value = true
            `primera`.value = true
        } else if (`fondo`.pausadoPorTi) {
            `botones`.value = true
        } else if (!`primera`.value) {
            `botones`.value = false
        } else {
            // La primera vez que arranca, los botones se ven unos segundos
            `primera`.value = false
            `botones`.value = true
            // If the coroutine is cancelled during the wait, the buttons stay visible.
            delay(4000L)
            `botones`.value = false
        }
    }
}
