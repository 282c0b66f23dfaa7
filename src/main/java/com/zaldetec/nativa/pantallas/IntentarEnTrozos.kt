package com.zaldetec.nativa.pantallas

import android.app.Activity
import com.zaldetec.nativa.ui.App

/** Arranca [EnTeleAirPlay.enTrozos] sin hacerlo exclusivo. */
internal suspend fun intentarEnTrozos(app: App, ctx: Activity?, pos: Double) =
    EnTeleAirPlay.enTrozos(app, ctx, pos, hacerExclusivo = false)
