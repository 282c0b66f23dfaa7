package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App
import org.json.JSONObject

// Envia los datos del canal al Tele indicado.
internal suspend fun enviarCanalTele(
    laDireccion: (EnTele.Tele) -> String,
    datos: JSONObject,
    alEnviar: () -> Unit,
    app: App,
    tele: EnTele.Tele,
) = com.zaldetec.nativa.pantallas.EnTeleEnviarCanal.enviarDatos(laDireccion, datos, alEnviar, app, tele)
