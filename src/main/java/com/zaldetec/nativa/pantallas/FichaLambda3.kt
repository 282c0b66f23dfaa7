package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.State
import kotlin.jvm.functions.Function0

// classId selects which screen's state reader this instance runs.
class FichaLambda3(private val state: State<Float>, private val classId: Int) : Function0<Any> {
  /**
   * Ids 0 to 3 are explicit; 4 and any other value read seccionesAngle.
   */
  override fun invoke(): Any = when (classId) {
    0 -> fichaAngle(state)
    1 -> fichaSecondaryAngle(state)
    2 -> inicioAngle(state)
    3 -> inicioSecondaryAngle(state)
    else -> seccionesAngle(state)
  }
}
