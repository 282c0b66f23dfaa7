/*
 * Opens the converter at posMs, records the returned URL in EnTeleBasica.urlDeAhora, and returns
 * it.
 */
package com.zaldetec.nativa.pantallas

import android.app.Activity
import com.zaldetec.nativa.ui.App

internal suspend fun enviarBloque(
    app: App, ctx: Activity, posMs: Long, ligero: Boolean,
): String = EnTeleBasica.abrirConversor(app, ctx, posMs, ligero).also { EnTeleBasica.urlDeAhora = it }
