/*
 * Coroutine body that checks the key in clave with Telegram.aprobarConClave and reports acceptance
 * or rejection with a fixed message, passing false to avisar.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.telegram.Telegram
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.CoroutineScope

internal class TelegramAprobarClave(
    private val app: App,
    private val clave: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val ok = Telegram.aprobarConClave(clave.value)
        app.avisar(if (ok) "Addons conectados." else "Esa contraseña no vale.", false)
        // The field is emptied whether the key was accepted or not, but stays filled if
        // aprobarConClave throws.
        clave.value = ""
    }
}
