package com.zaldetec.nativa.pantallas

import kotlinx.coroutines.delay

/**
 * A los 8 s marca como agotada la espera del perfil, salvo que la corrutina
 * se haya cancelado antes.
 */
suspend fun esperaAgotada(perfil: String) {
    // Cancelling during this delay skips the mark below.
    delay(8_000)
    Portadas.esperaAgotada = perfil
}
