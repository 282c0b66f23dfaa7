/*
 * Opens the converter at posMs with ligero always false and returns its URL.
 */
package com.zaldetec.nativa.pantallas

import android.app.Activity
import com.zaldetec.nativa.ui.App

private suspend fun falloBloque(app: App, ctx: Activity, posMs: Long): String =
    EnTeleBasica.abrirConversor(app, ctx, posMs, false)
