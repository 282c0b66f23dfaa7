/*
 * Returns true only when EnTeleAirPlay.enTrozos gives a non-null result for the position and
 * recodificar flag.
 */
package com.zaldetec.nativa.pantallas

import android.app.Activity
import com.zaldetec.nativa.ui.App

internal suspend fun cambiarPistaTrozosSuspend(
    app: App,
    ctx: Activity,
    pos: Double,
    recodificar: Boolean
): Boolean = EnTeleAirPlay.enTrozos(app, ctx, pos, recodificar) != null
