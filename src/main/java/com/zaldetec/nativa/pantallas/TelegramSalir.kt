/*
 * Coroutine body that calls Telegram.salir and, only if that returns without throwing, tells the
 * user via app.avisar that this device has left.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.telegram.Telegram
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.CoroutineScope

internal class TelegramSalir(
    private val app: App
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Telegram.salir()
        app.avisar("Has salido de Telegram en este dispositivo.")
    }
}
