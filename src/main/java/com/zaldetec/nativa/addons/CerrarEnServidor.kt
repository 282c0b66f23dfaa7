package com.zaldetec.nativa.addons

import org.json.JSONObject

/** Cierra una sesión en el servidor; si falla, se ignora. */
suspend fun cerrarEnServidor(a: String, sesion: String) {
    // This is best effort: a failed close never reaches the caller.
    try {
        Servidor.pedir(a, "POST", "/cerrar", JSONObject().put("sesion", sesion))
    } catch (_: Exception) {
        // los fallos se ignoran
    }
}
