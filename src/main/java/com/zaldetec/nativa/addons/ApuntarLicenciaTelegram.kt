package com.zaldetec.nativa.addons

import com.zaldetec.nativa.telegram.Telegram

/** Prepara Telegram al apuntar la licencia; si falla, se ignora. */
suspend fun apuntarLicenciaTelegram() {
    // Any Exception while preparing Telegram is swallowed, so this call never fails.
    try {
        Telegram.preparar()
    } catch (_: Exception) {
        // los fallos se ignoran
    }
}
