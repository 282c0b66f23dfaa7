/*
 * Coroutine body that calls Bots.pedirValidacion with u and shows the returned text via
 * app.avisar; exceptions reach the launching scope.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.telegram.Bots
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.CoroutineScope

internal class BotsEnAddonsValidacion(
    private val app: App,
    private val u: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        app.avisar(Bots.pedirValidacion(u))
    }
}
