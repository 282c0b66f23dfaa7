package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.Debrid
import com.zaldetec.nativa.datos.Log

import kotlinx.coroutines.delay

/** Ocho segundos después del arranque, Debrid mira las urls de los addons
 * activos. Silencioso: el único rastro de un fallo es el registro. */
internal suspend fun arrancarDebrid() {
    // If the scope is cancelled during these eight seconds, Debrid never runs.
    delay(8000)
    try {
        Debrid.mirarAlArrancar(Addons.activos().map { it.url })
    } catch (e: Exception) {
        Log.w("PlayerStream", "Debrid al arrancar: " + e.javaClass.simpleName)
    }
}
