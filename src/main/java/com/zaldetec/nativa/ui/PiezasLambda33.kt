package com.zaldetec.nativa.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.nav.Navegador

// Acciones sin argumentos que capturan un objeto; caso elige el cuerpo.
class PiezasLambda33(
    val caso: Int,
    val captura: Any,
) : () -> Any? {
  /**
   * Values other than 0 and 1 fall through, so captura must then be a Navegador.
   */
  override fun invoke(): Any? =
      when (caso) {
        0 -> toggleEstado(captura as MutableState<*>)
        1 -> ArmazonDesplazado.accion(captura as ScrollState)
        else -> ArmazonSeguirBarra.accion(captura as Navegador)
      }
}
