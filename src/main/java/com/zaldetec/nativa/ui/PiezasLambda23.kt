/*
 * Stores every parameter of a piece's text, so that a later call with a Composer and an Int
 * renders it through textoPieza or textoPiezaAlt. Both targets take the eighteen captured values
 * in constructor order, followed by the composer and the int.
 */
package com.zaldetec.nativa.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

// Texto componible de una pieza con todos sus parámetros capturados; caso elige la variante.
class PiezasLambda23(
    val text: String,
    val fontSize: Float,
    val letterSpacing: Long,
    val fontWeight: FontWeight?,
    val modifier: Modifier,
    val maxLines: Int,
    val softWrap: Boolean,
    val textAlign: TextAlign?,
    val lineHeight: Boolean,
    val style: Float?,
    val halig: Boolean,
    val promo: Boolean,
    val mostrarNombre: Boolean,
    val progreso: Int,
    val padding: Boolean,
    val widthDp: Int,
    val heightDp: Int,
    val flags: Int,
    val caso: Int,
) : (Any?, Any?) -> Any? {
  override fun invoke(p1: Any?, p2: Any?): Any? {
    val composer = p1 as Composer
    // Only caso 0 selects textoPieza, and every other value selects textoPiezaAlt.
    return when (caso) {
      0 -> {
        val intValue = p2 as Int
        // The argument order must match the callee's parameter list. Several neighbours share a
        // type, since softWrap, lineHeight, halig, promo and padding are all Boolean, so a swap
        // would still compile.
        textoPieza(text, fontSize, letterSpacing, fontWeight, modifier, maxLines, softWrap, textAlign,
            lineHeight, style, halig, promo, mostrarNombre, progreso, padding, widthDp, heightDp, flags,
            composer, intValue)
      }
      else -> {
        val intValue = p2 as Int
        textoPiezaAlt(text, fontSize, letterSpacing, fontWeight, modifier, maxLines, softWrap, textAlign,
            lineHeight, style, halig, promo, mostrarNombre, progreso, padding, widthDp, heightDp, flags,
            composer, intValue)
      }
    }
  }
}
