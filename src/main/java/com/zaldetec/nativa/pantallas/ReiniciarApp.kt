/*
 * Shows a notice, clears the cache off the main thread, waits 600 ms and restarts through the
 * current activity.
 */
package com.zaldetec.nativa.pantallas

import android.content.Context
import com.zaldetec.nativa.datos.Mantenimiento
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Limpia caché y reinicia la app. */
internal suspend fun reiniciarApp(app: App, mantenimiento: Mantenimiento, ctx: Context) {
    app.avisar("Reiniciando…")
    withContext(Dispatchers.IO) { borrarCache(mantenimiento, ctx) }
    // With no activity after the wait, the cache stays cleared but the restart is skipped.
    delay(600); val act = app.actividad ?: return
    mantenimiento.reiniciar(act)
}
