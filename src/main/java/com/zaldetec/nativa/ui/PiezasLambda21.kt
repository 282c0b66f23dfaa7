/*
 * Holds a cornerSize and a size. When invoked with a Composer and an Int, it forwards all four
 * values to one of nine composable functions chosen by caso. Both arguments are cast before the
 * branch, so every branch gets the same parameters in the same order.
 */
package com.zaldetec.nativa.ui

import androidx.compose.runtime.Composer

import com.zaldetec.nativa.pantallas.estrenosContent
import com.zaldetec.nativa.pantallas.ajustesContent
import com.zaldetec.nativa.pantallas.ajustesItem
import com.zaldetec.nativa.pantallas.avatarEditor
import com.zaldetec.nativa.pantallas.perfilItem

// Contenidos componibles que capturan un valor decimal y un entero; caso elige el cuerpo.
class PiezasLambda21(
    val cornerSize: Float,
    val size: Int,
    val caso: Int,
) : (Any?, Any?) -> Any? {
  override fun invoke(p1: Any?, p2: Any?): Any? {
    val composer = p1 as Composer
    val intValue = p2 as Int
    // Values 0 to 7 pick a named body, and any other value, negative ones included, falls through
    // to piezaContent.
    return when (caso) {
      0 -> filaPiezas(cornerSize, size, composer, intValue)
      1 -> estrenosContent(cornerSize, size, composer, intValue)
      2 -> ajustesContent(cornerSize, size, composer, intValue)
      3 -> ajustesItem(cornerSize, size, composer, intValue)
      4 -> avatarEditor(cornerSize, size, composer, intValue)
      5 -> perfilItem(cornerSize, size, composer, intValue)
      6 -> armazonItem(cornerSize, size, composer, intValue)
      7 -> piezaItem(cornerSize, size, composer, intValue)
      else -> piezaContent(cornerSize, size, composer, intValue)
    }
  }
}
