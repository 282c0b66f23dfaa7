@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zaldetec.nativa.ui

import android.content.Context

import androidx.compose.foundation.text.input.internal.AndroidLegacyPlatformTextInputServiceAdapter

import com.zaldetec.nativa.MainActivity
import com.zaldetec.nativa.addons.app.estrenos.FuentePlayMax

// Acciones sin argumentos que capturan un objeto y una marca; caso elige el cuerpo.
class PiezasLambda29 : () -> Any? {
  val caso: Int

  val captura: Any

  val tapped: Boolean

  /**
   * This constructor always sets caso to 1, so the adapter reaches only the handwriting branch.
   */
  constructor(tapped: Boolean, adapter: AndroidLegacyPlatformTextInputServiceAdapter) {
    this.caso = 1
    this.tapped = tapped
    this.captura = adapter
  }

  /**
   * caso must match the type of captura: 0 needs a one-argument function, 2 a Context, and any
   * other value a FuentePlayMax.Pendiente.
   */
  constructor(caso: Int, captura: Any, tapped: Boolean) {
    this.caso = caso
    this.captura = captura
    this.tapped = tapped
  }

  override fun invoke(): Any? =
      when (caso) {
        0 -> toggleAction(captura as Function1<*, *>, tapped)
        1 -> {
          // Con la marca activa, dispara la escritura a mano con lápiz si hay disparador.
          val adapter = captura as AndroidLegacyPlatformTextInputServiceAdapter
          if (tapped) {
            // tryEmit does not suspend, and a null trigger means nothing is emitted.
            adapter.stylusHandwritingTrigger?.tryEmit(Unit)
          }
          Unit
        }
        2 -> MainActivity.arranque(captura as Context, tapped)
        else -> FuentePlayMax.pendienteAccion(captura as FuentePlayMax.Pendiente, tapped)
      }
}
