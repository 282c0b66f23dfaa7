package com.zaldetec.nativa.pantallas

/**
 * Extraído de [Mando]: pide a [ControlTele] parar la reproducción. Suspend porque
 * [ControlTele] lo es.
 */
internal suspend fun pararTele(tele: ControlTele) {
    // Errors from parar are not caught; the caller must handle them.
    tele.parar()
}
