/*
 * Calls empezarConElUltimo once, 600 ms after the first true value, guarded by the shared
 * empezadoConElUltimo flag.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.tv.empezarConElUltimo
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class PlayerStreamApp15Collector(private val app: App) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    // Solo la primera vez que llega true.
    if (value && !empezadoConElUltimo) {
        // Set before waiting, so later true values are ignored.
        empezadoConElUltimo = true
        delay(600)
        empezarConElUltimo(app)
    }
  }
}
