/*
 * Fits the Function3 shape that Compose uses for a lambda with receiver, so one class can stand in
 * for three composable bodies; it passes the deferred, app, composer and changed flags through
 * unchanged.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa
import kotlinx.coroutines.CompletableDeferred

/** Reparte según [tipo] entre las lambdas de preguntarAlSalir y avisoTorrent. */
class AjustesLambda2(
    private val deferred: CompletableDeferred<String?>,
    private val app: App,
    private val tipo: Int,
) : Function3<Any, Composer, Int, Unit> {
    /**
     * Tipos 0 and 1 need a RowScope receiver and any other value needs a Capa, so a mismatched
     * receiver throws ClassCastException.
     */
    override fun invoke(receptor: Any, composer: Composer, changed: Int) = when (tipo) {
        0 -> alSalirBotones(deferred, app, receptor as RowScope, composer, changed)
        1 -> avisoTorrentBotones(deferred, app, receptor as RowScope, composer, changed)
        else -> avisoTorrentCapa(deferred, app, receptor as Capa, composer, changed)
    }
}
