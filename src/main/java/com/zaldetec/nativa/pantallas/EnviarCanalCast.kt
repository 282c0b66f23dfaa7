package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.tv.AbrirCanal
import com.zaldetec.nativa.ui.App

// Envia el canal al ChromeCast indicado.
internal suspend fun enviarCanalCast(
    laDireccion: suspend () -> AbrirCanal?,
    audioN: () -> Int,
    app: App,
    alEnviar: () -> Unit,
    nombreCanal: String,
    cast: EnTeleBasica.TeleCast,
) = com.zaldetec.nativa.pantallas.EnTeleEnviarCanal.enviarCast(laDireccion, audioN, app, alEnviar, nombreCanal, cast)
