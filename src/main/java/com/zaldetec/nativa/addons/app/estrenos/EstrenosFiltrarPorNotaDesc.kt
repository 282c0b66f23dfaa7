package com.zaldetec.nativa.addons.app.estrenos

import kotlin.comparisons.compareValues

/**
 * Ordena los estrenos de mayor a menor nota.
 */
internal class EstrenosFiltrarPorNotaDesc : Comparator<Estreno> {
  /**
   * Passing r before l puts the highest nota first.
   */
  override fun compare(l: Estreno, r: Estreno): Int = compareValues(r.nota, l.nota)
}
