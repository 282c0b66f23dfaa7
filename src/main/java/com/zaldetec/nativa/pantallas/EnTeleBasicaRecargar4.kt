/*
 * Forwards its stored values to EnTeleBasica.abrirConversor, passing true as the last argument
 * whenever porAudio or Retransmisor.hayConversor is true.
 */
package com.zaldetec.nativa.pantallas

import android.content.Context

import com.zaldetec.nativa.ui.App

internal class EnTeleBasicaRecargar4(
    private val app: App,
    private val ctx: Context,
    private val posMs: Long,
    private val recodificar: Boolean,
    private val porAudio: Boolean
) {
    suspend fun run() =
        EnTeleBasica.abrirConversor(
            app, ctx, posMs, recodificar,
            porAudio || Retransmisor.hayConversor
        )
}
