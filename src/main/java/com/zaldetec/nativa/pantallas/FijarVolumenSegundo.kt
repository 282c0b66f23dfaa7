package com.zaldetec.nativa.pantallas

/** Extraído de [Mando]: pide a [ControlTele] poner el volumen de la tele. */
internal suspend fun fijarVolumenSegundo(tele: ControlTele, v: Double) {
    // Same call as fijarVolumenPrimero; exceptions are not caught here.
    tele.ponerVolumen(v)
}
