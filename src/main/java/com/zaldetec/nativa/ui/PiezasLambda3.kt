/*
 * Adapts five two-argument bodies to one function type. caso picks the body, and captura and both
 * arguments are cast to the types that body expects.
 */
package com.zaldetec.nativa.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector

// Lambdas de dos argumentos que capturan un objeto; caso elige el cuerpo.
class PiezasLambda3(
    val caso: Int,
    val captura: Any,
) : (Any?, Any?) -> Any? {
  override fun invoke(p1: Any?, p2: Any?): Any? =
      when (caso) {
        0 -> iconoVector(captura as ImageVector, p1 as Composer, p2 as Int)
        // Unlike the other branches, this one takes two Float values instead of a Composer and an
        // Int.
        1 -> rebote(captura as Rebote, p1 as Float, p2 as Float)
        2 -> armazonContenedor(captura as Function2<*, *, *>, p1 as Composer, p2 as Int)
        3 -> capaItem(captura as Capa, p1 as Composer, p2 as Int)
        else -> botonPieza(captura as MutableState<*>, p1 as Composer, p2 as Int)
      }
}
