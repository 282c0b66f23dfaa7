package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.tv.AbrirCanal
import com.zaldetec.nativa.ui.App
import org.json.JSONObject

// Envia los datos del canal al Tele indicado.
internal suspend fun enviarCanalTele(
    laDireccion: suspend () -> AbrirCanal?,
    datos: JSONObject,
    alEnviar: () -> Unit,
    app: App,
    tele: EnTele.Tele,
) = com.zaldetec.nativa.pantallas.EnTeleEnviarCanal.enviarDatos(laDireccion, datos, alEnviar, app, tele)
