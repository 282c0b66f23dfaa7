package com.zaldetec.nativa.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.unit.IntSize

import com.zaldetec.nativa.nav.ElementoUi

// Lambdas de un argumento que capturan un estado; caso elige el cuerpo.
class PiezasLambda1(
    val caso: Int,
    val state: MutableState<*>,
) : (Any?) -> Any? {
  /**
   * Any caso other than 0, 1 or 2 runs the ElementoUi branch; a mismatched argument type throws
   * ClassCastException.
   */
  override fun invoke(p1: Any?): Any? =
      when (caso) {
        0 -> elementoPieza(state, p1 as FocusProperties)
        1 -> alCambiarTamano(state, p1 as IntSize)
        2 -> alCambiarTamanoCapa(state, p1 as IntSize)
        else -> elegirElemento(state, p1 as ElementoUi)
      }
}
