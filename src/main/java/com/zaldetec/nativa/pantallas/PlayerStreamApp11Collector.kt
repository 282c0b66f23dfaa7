/*
 * Shows the pending transfer question after 600 ms, but only if it is still pending.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.datos.Traslado
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class PlayerStreamApp11Collector(private val app: App) : FlowCollector<Traslado.Pregunta?> {
  override suspend fun emit(value: Traslado.Pregunta?) {
    if (value == null) return
    delay(600L)
    // Re-read after the delay, since the question may have cleared meanwhile.
    if (Traslado.pregunta != null) preguntarTraslado(app)
  }
}
