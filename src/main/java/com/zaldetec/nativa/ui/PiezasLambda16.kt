package com.zaldetec.nativa.ui

import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.platform.InspectorInfo
import androidx.compose.ui.unit.Dp

// Lambdas de un argumento que capturan un valor decimal; caso elige el cuerpo.
class PiezasLambda16(
    val caso: Int,
    val paddingValue: Float,
) : (Any?) -> Any? {
  override fun invoke(p1: Any?): Any? =
      when (caso) {
        // Cases 0 and 2 pass the same captured value as the first argument.
        0 -> com.zaldetec.nativa.ui.paddingValue(paddingValue, p1 as Float)
        1 -> {
          // Datos del inspector para el modificador de relleno.
          val info = p1 as InspectorInfo
          info.name = "padding"
          // The inspector shows the captured float as a Dp, so 8f appears as 8.dp.
          info.value = Dp(paddingValue)
          Unit
        }
        else -> drawPadding(paddingValue, p1 as ContentDrawScope)
      }
}
