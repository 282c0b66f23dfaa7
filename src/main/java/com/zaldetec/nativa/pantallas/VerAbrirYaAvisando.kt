package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.telegram.ReglasEsperaBot
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Repite el aviso de espera cada 3 s, avanzando la fase de tres en tres.
internal class VerAbrirYaAvisando(private val marca: Int?, private val callado: Boolean, private val app: App, private val delVideo: Boolean) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        var fase = 0
        // Never exits on its own. It stops only when the surrounding coroutine is cancelled, which
        // delay observes.
        while (true) {
            abrirYaDecir(marca, callado, app, delVideo, ReglasEsperaBot.INSTANCE.texto(fase))
            delay(3000L)
            // fase goes 0, 3, 6, …, so the nth message (from zero) gets texto(3 * n).
            fase += 3
        }
    }
}
