package com.zaldetec.nativa.pantallas

import android.os.SystemClock
import androidx.compose.runtime.withFrameNanos

/** Cantidad de cuadros que se apuntan al empezar el inicio. */
const val CUADROS_PENDIENTES = 12

/**
 * Apunta CADA cuadro (no solo el primero), con el tiempo pasado desde el
 * cuadro anterior.
 */
suspend fun contarCuadros() {
    // El primer delta se mide desde el arranque de la cuenta.
    var anterior = SystemClock.uptimeMillis()
    for (n in 1..CUADROS_PENDIENTES) {
        // Suspends until the next frame; the empty block only serves as the wait.
        withFrameNanos { _ -> }
        // Delta desde el cuadro ANTERIOR.
        val ahora = SystemClock.uptimeMillis()
        MedirEntrada.apuntar("Inicio: empieza el cuadro $n (${ahora - anterior} ms desde el anterior)")
        // Resetting keeps each delta per frame: readings 100, 116, 133 log 16 then 17.
        anterior = ahora
    }
}
