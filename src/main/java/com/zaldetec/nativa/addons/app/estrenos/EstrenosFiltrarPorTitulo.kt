package com.zaldetec.nativa.addons.app.estrenos

import com.zaldetec.nativa.catalogo.Busqueda
import kotlin.comparisons.compareValues

/**
 * Ordena los estrenos por su título normalizado.
 */
internal class EstrenosFiltrarPorTitulo : Comparator<Estreno> {
  /**
   * Titles that are equal after Busqueda.plano compare as equal.
   */
  override fun compare(l: Estreno, r: Estreno): Int = compareValues(Busqueda.plano(l.titulo), Busqueda.plano(r.titulo))
}
