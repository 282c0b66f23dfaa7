/*
 * Coroutine body that submits the key typed in clave for u through Bots.ponerClaveEspecial and
 * shows the reply.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.telegram.Bots
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.CoroutineScope

internal class BotsEnAddonsClaveEspecial(
    private val app: App,
    private val u: String,
    private val clave: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            app.avisar(Bots.ponerClaveEspecial(u, clave.value))
            // The field is cleared only after the call returns, so a thrown error leaves the typed
            // key in place.
            clave.value = ""
        } catch (e: Exception) {
            app.avisar(e.message ?: "Esa contraseña no vale.", true)
        }
    }
}
