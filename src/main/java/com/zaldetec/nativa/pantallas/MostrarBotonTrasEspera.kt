/*
 * Waits 400 ms, then sets conBoton to true; cancelling during the wait leaves it unchanged.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun mostrarBotonTrasEspera(conBoton: MutableState<Boolean>) {
    delay(400)
    conBoton.value = true
}
