package com.zaldetec.nativa.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

/** Fila de Ajustes con un peso y dos estados capturados; [kind] elige cuál de las tres se compone. */
class AjustesTvLambda6(val weight: Float, val tab: MutableState<Int>, val back: MutableState<Boolean>, val kind: Int) : Function3<RowScope, Composer, Int, kotlin.Unit> {
  override operator fun invoke(scope: RowScope, composer: Composer, changed: Int) {
    // Any kind other than 0 or 1 composes ajustesFila2, so an out-of-range kind still composes a
    // row instead of failing.
    when (kind) {
      0 -> ajustesFila0(weight, tab, back, scope, composer, changed)
      1 -> ajustesFila1(weight, tab, back, scope, composer, changed)
      else -> ajustesFila2(weight, tab, back, scope, composer, changed)
    }
  }
}
