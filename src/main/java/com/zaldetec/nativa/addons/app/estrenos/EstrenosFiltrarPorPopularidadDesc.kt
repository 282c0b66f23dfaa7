package com.zaldetec.nativa.addons.app.estrenos

import kotlin.comparisons.compareValues

/**
 * Ordena los estrenos de mayor a menor popularidad.
 */
internal class EstrenosFiltrarPorPopularidadDesc : Comparator<Estreno> {
  /**
   * Passing r before l puts the highest popularidad first.
   */
  override fun compare(l: Estreno, r: Estreno): Int = compareValues(r.popularidad, l.popularidad)
}
