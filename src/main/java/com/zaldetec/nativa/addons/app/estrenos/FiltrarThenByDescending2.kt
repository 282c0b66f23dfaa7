/*
 * Wraps a comparator and orders its ties by votos, highest first.
 */
package com.zaldetec.nativa.addons.app.estrenos

class FiltrarThenByDescending2<T>(val thenByDescending: Comparator<T>) : Comparator<T> {
    override fun compare(e1: T, e2: T): Int {
        val previousCompare = thenByDescending.compare(e1, e2)
        // Comparing e2 before e1 puts more votos first.
        return if (previousCompare != 0) previousCompare else compareValues((e2 as Estreno).votos, (e1 as Estreno).votos)
    }
}
