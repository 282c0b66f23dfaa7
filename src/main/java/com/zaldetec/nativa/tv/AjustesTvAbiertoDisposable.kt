package com.zaldetec.nativa.tv

import androidx.compose.runtime.DisposableEffectResult

/** Marca como cerrado al salir de la composición. */
class AjustesTvAbiertoDisposable(private val abierto: BooleanArray) : DisposableEffectResult {
  override fun dispose() {
    // Writes into the array passed in, so whoever holds it sees false.
    abierto[0] = false
  }
}
