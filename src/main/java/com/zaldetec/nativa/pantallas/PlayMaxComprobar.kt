/*
 * Checks the PlayMax connection, tells the user the result and then bumps the repaint counter.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableIntState
import com.zaldetec.nativa.addons.app.estrenos.FuentePlayMax
import com.zaldetec.nativa.ui.App

internal suspend fun playMaxComprobar(app: App, repintar: MutableIntState) {
    // dice ends up empty on success, or else holds the exception message, with a fixed text used
    // when that message is null.
    EstadoPlayMax.dice = try {
        val usr = FuentePlayMax.comprobar()
        // The user name is shown only when it is neither null nor empty.
        app.avisar(if (!usr.isNullOrEmpty()) "PlayMax: conectado como $usr." else "PlayMax: conectado.")
        ""
    } catch (e: Exception) {
        e.message ?: "No se ha podido comprobar."
    }
    repintar.intValue++
}
