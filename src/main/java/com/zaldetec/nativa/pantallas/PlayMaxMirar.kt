/*
 * Checks the authorization again for app, then bumps the counter so that anything reading it is
 * redrawn.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableIntState
import com.zaldetec.nativa.ui.App

internal suspend fun playMaxMirar(app: App, repintar: MutableIntState) {
    mirarAutorizacion(app)
    repintar.intValue++
}
