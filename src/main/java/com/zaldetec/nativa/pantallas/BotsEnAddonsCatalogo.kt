/*
 * Coroutine body that calls Bots.actualizarCatalogo with true and u and shows the returned message
 * through app.avisar; exceptions are not caught here.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.telegram.Bots
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.CoroutineScope

internal class BotsEnAddonsCatalogo(
    private val app: App,
    private val u: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        app.avisar(Bots.actualizarCatalogo(true, u))
    }
}
