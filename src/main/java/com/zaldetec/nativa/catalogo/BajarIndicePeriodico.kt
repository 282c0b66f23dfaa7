package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.Log
import kotlinx.coroutines.delay

// Vuelve a bajar el índice una vez al día, tras una espera inicial de un minuto.
suspend fun bajarIndicePeriodico() {
    delay(60_000)
    while (true) {
        try {
            Libre.bajarIndice()
        } catch (e: Exception) {
            Log.w("PlayerStream", "LIBRE índice al día: ${e.javaClass.simpleName}")
        }
        // One day, 86,400,000 ms, counted after each attempt, so a failed download does not end
        // the loop.
        delay(24 * 60 * 60 * 1000L)
    }
}
