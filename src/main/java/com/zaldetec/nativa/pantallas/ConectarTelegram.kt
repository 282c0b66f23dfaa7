package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.telegram.Telegram
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa
import kotlinx.coroutines.delay

// ……………………………… Conectar Telegram: prepara y espera a estar dentro ……………………………

internal suspend fun conectarTelegram(
    app: App, dicho: MutableState<String?>, rojo: MutableState<Boolean>,
    estado: MutableState<Telegram.Estado>, capa: Capa
) {
    // A failed setup only shows the red message; polling below still runs, so the screen keeps
    // waiting.
    try { Telegram.preparar() }
    catch (e: Exception) { dicho.value = "No hay conexión con Telegram: ${e.message}"; rojo.value = true }
    while (true) {
        // Read again on every pass because it may appear later; null counts as NADA.
        val c = Telegram.principal
        estado.value = if (c != null) Telegram.estado(c) else Telegram.Estado.NADA
        // This is the only way out of the loop, and alDentro runs exactly once before leaving.
        if (estado.value.dentro) { Telegram.alDentro(); break }
        // Polls once a second with no time limit; cancelling the coroutine stops it here.
        delay(1000)
    }
    cerrarEste(app, capa); app.avisar("Telegram conectado.")
}

/** Cierra [capa] solo si sigue siendo la de arriba: otra puesta encima no se toca. */
private fun cerrarEste(app: App, capa: Capa) {
    if (app.capas.lastOrNull() === capa) app.cerrarEncima()
}
