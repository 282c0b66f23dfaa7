package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.datos.Sincro
import com.zaldetec.nativa.ui.App

/** Si hay una cuenta guardada que no está pendiente de confirmar, trae sus
    datos y avisa del resultado (o del error). Después sincroniza, marca los
    ajustes como cambiados y llama a [alConectar]. */
suspend fun confirmarLaCuentaCoroutine(cuenta: Cuenta, app: App, alConectar: (() -> Unit)?) {
    val guardada = cuenta.guardada() ?: return
    // An account still pending confirmation returns here, before any notice is shown.
    if (guardada.has("confirmar")) return
    guardada.remove("llevar")
    app.avisar("Trayendo tus datos…")
    try {
        val mensaje = cuenta.traer(guardada)
        app.avisar(mensaje)
    } catch (e: Exception) {
        app.avisar(e.message ?: "No se ha podido traer.", error = true)
    }
    // Sync, the flag and the callback run whether traer succeeded or threw.
    Sincro.yaMismo()
    cambiado = true
    alConectar?.invoke()
}
