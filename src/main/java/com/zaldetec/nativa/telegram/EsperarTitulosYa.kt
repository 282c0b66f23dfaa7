package com.zaldetec.nativa.telegram

import kotlinx.coroutines.delay

/**
 * Espera un rato antes de pedir los títulos al bot.
 */
internal suspend fun esperarTitulosYa() {
    // A fixed 3-second pause always runs before the titles are requested.
    delay(3000L)
    Bots.titulosYa()
}
