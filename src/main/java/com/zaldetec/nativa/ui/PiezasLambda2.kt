/*
 * Wraps a two-argument composable body whose captured values are fixed at construction. The
 * constructor used decides caso and what captura holds: a String for label, or a MutableState for
 * the AddonTuTelegram bodies.
 */
package com.zaldetec.nativa.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.zaldetec.addon.tutelegram.AddonTuTelegram

// Contenidos componibles que capturan un valor decimal y un objeto; caso elige el cuerpo.
class PiezasLambda2 : (Any?, Any?) -> Any? {
  val caso: Int

  val focused: Float

  val captura: Any

  /**
   * Always sets caso to 0, which matches the String cast in invoke.
   */
  constructor(contentDesc: String, focused: Float) {
    this.caso = 0
    this.captura = contentDesc
    this.focused = focused
  }

  constructor(focused: Float, state: MutableState<*>, caso: Int) {
    this.caso = caso
    this.focused = focused
    this.captura = state
  }

  /**
   * Any caso other than 0 or 1 selects telegramPanel.
   */
  override fun invoke(p1: Any?, p2: Any?): Any? =
      when (caso) {
        0 -> label(captura as String, focused, p1 as Composer, p2 as Int)
        1 -> AddonTuTelegram.telegramContent(focused, captura as MutableState<*>, p1 as Composer, p2 as Int)
        else -> AddonTuTelegram.telegramPanel(focused, captura as MutableState<*>, p1 as Composer, p2 as Int)
      }
}
