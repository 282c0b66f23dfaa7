/*
 * Checks for a newer version in two ways: on demand, writing the result and message into the
 * screen's states, or in the watcher's round, which only posts a notice when one exists.
 */
package com.zaldetec.nativa.pantallas

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.datos.Actualizaciones
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Mira si hay versión nueva; actualiza el mensaje de estado. */
internal suspend fun mirarActualizacion(
    actualizaciones: Actualizaciones, ctx: Context, donde: String,
    nuevaState: MutableState<Actualizaciones.Nueva?>,
    apkState: MutableState<java.io.File?>,
    diceState: MutableState<Pair<String, Boolean>>
) {
    try {
        val n = actualizaciones.mirar(ctx, donde)
        // A successful check drops any earlier downloaded file, whether or not a new version was
        // found.
        nuevaState.value = n; apkState.value = null
        diceState.value = if (n != null) ("Hay una versión nueva: ${n.version}.") to false
            else "Tienes la última (${actualizaciones.instalada(ctx)})." to false
    } catch (e: Exception) {
        nuevaState.value = null
        diceState.value = "No se ha podido mirar (${e.javaClass.simpleName})." to true
    }
}

/** La vuelta «versiones» del vigilante: si hay una versión nueva, se avisa. */
internal suspend fun mirarVersiones(app: App, ctx: Context): Boolean {
    // The round returns true with or without a new version, and the notice is posted on the main
    // thread.
    val nueva = Actualizaciones.mirar(ctx) ?: return true
    withContext(Dispatchers.Main) { app.avisar("Hay una versión nueva: ${nueva.version}. Está en Ajustes.") }
    return true
}
