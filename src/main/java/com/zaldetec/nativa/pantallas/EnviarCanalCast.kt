package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

// Envia el canal al ChromeCast indicado.
internal suspend fun enviarCanalCast(
    laDireccion: (EnTeleBasica.TeleCast) -> String,
    audioN: () -> Unit,
    app: App,
    alEnviar: () -> Unit,
    nombreCanal: String,
    cast: EnTeleBasica.TeleCast,
) = com.zaldetec.nativa.pantallas.EnTeleEnviarCanal.enviarCast(laDireccion, audioN, app, alEnviar, nombreCanal, cast)
