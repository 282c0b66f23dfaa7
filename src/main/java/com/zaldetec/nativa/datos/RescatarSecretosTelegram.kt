package com.zaldetec.nativa.datos

import com.zaldetec.nativa.telegram.Bots
import com.zaldetec.nativa.telegram.Telegram

/** Prepara Telegram y, si hay sesión, conecta los bots; el resultado queda en el registro. */
internal suspend fun rescatarSecretosTelegram() {
    try {
        Telegram.preparar()
        // Bots connect only when preparar has left a session in yo; otherwise the log says no
        // entry.
        if (Telegram.yo != null) Bots.conectar()
        Log.i("PlayerStream", "Rescate de secretos: Telegram " +
                if (Telegram.yo != null) "dentro otra vez" else "sin entrar")
    } catch (e: Exception) {
        // Any Exception is logged as a warning, not rethrown.
        Log.w("PlayerStream", "Rescate de secretos, Telegram: ${e.message}")
    }
}
