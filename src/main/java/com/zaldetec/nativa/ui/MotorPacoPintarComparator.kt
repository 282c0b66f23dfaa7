/*
 * Orders pairs only by their Double first component and ignores the second components.
 */
package com.zaldetec.nativa.ui

class MotorPacoPintarComparator<T>() : Comparator<Pair<Double, T>> {
  override fun compare(a: Pair<Double, T>, b: Pair<Double, T>): Int = run {
    compareValues(a.first,b.first)
  }
}
