package com.zaldetec.nativa.pantallas

/**
 * Extraído de [Mando]: pide a [ControlTele] ir al directo. Suspend porque
 * [ControlTele] lo es.
 */
internal suspend fun alDirectoTele(tele: ControlTele) {
    // Exceptions from alDirecto are not caught here, so they reach the caller.
    tele.alDirecto()
}
