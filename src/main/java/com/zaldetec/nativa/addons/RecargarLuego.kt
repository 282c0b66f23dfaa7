package com.zaldetec.nativa.addons

import kotlinx.coroutines.delay

/**
 * Recarga los catálogos de [Dedicados] un poco después (1,5 s).
 *
 * Es `suspend`: el `delay` espera sin bloquear el hilo, hasta que vence y entonces recarga.
 */
suspend fun recargarLuego() {
    // If the caller is cancelled during the 1.5 s wait, the reload is skipped.
    delay(1500L)
    Dedicados.recargar()
}
