package com.zaldetec.nativa.pantallas

/**
 * Extraído de [Mando]: pide a [ControlTele] poner el volumen de la tele. Suspend
 * porque [ControlTele] lo es.
 */
internal suspend fun fijarVolumenPrimero(tele: ControlTele, v: Double) {
    // v is passed on unchanged, with no clamping or rounding here.
    tele.ponerVolumen(v)
}
