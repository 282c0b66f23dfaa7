/*
 * Wraps a navigator-and-string pair and an App as a no-argument callback: kind 0 runs
 * pairPrimaryAction and any other kind runs pairSecondaryAction.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.nav.Navegador
import com.zaldetec.nativa.ui.App

public class SeccionesAccionAppLambda(
    private val pair: Pair<Navegador, String>,
    private val app: App,
    private val kind: Int
) : Function0<Unit> {

    override fun invoke(): Unit {
        when (kind) {
            0 -> pairPrimaryAction(pair, app)
            else -> pairSecondaryAction(pair, app)
        }
    }
}
