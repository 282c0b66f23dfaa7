package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

/** "saltar": salta seguido desde posMs; si falla, se ignora. */
internal suspend fun contarParonSaltar(app: App, posMs: Long) {
    try {
        // Any exception is swallowed; the caller never learns of failure.
        EnTeleBasica.saltarSeguido(app, posMs)
    } catch (e: Exception) { }
}
