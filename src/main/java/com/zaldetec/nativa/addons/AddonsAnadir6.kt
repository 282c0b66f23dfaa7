package com.zaldetec.nativa.addons

import com.zaldetec.nativa.telegram.Telegram
import kotlin.coroutines.cancellation.CancellationException

/**
 * Returns normally whatever Exception preparar throws, except cancellation.
 */
internal suspend fun sincronizarAhora() {
    // Si falla la preparación de Telegram, se sigue igual.
    try {
        Telegram.preparar()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
    }
}
