package com.zaldetec.nativa.pantallas

// Pide la cabecera del envío; si falla, se sigue sin más.
private suspend fun cabeceraQuieta() {
    try {
        // Any Exception is swallowed, so a failed header request does not stop the caller.
        EnvioDlna.cabecera()
    } catch (e: Exception) {
    }
}
