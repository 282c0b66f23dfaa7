/*
 * Shows a notice, restores the settings on the IO dispatcher, pauses 600 ms and restarts through
 * the current activity.
 */
package com.zaldetec.nativa.pantallas

import android.content.Context
import com.zaldetec.nativa.datos.Mantenimiento
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Restaura los ajustes y reinicia la app. */
internal suspend fun restaurarYReiniciar(app: App, mantenimiento: Mantenimiento, ctx: Context) {
    app.avisar("Reiniciando…")
    withContext(Dispatchers.IO) { restaurarAjustes(mantenimiento, ctx) }
    // Without an activity the settings stay restored but the app is not restarted.
    delay(600); val act = app.actividad ?: return
    mantenimiento.reiniciar(act)
}
