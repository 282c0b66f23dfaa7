package com.zaldetec.nativa.addons

import com.zaldetec.nativa.telegram.Telegram

/**
 * Returns normally whatever Exception preparar throws.
 */
internal suspend fun sincronizarAhora() {
    // Si falla la preparación de Telegram, se sigue igual.
    try {
        Telegram.preparar()
    } catch (_: Exception) {
    }
}
