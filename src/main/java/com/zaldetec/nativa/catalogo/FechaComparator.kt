package com.zaldetec.nativa.catalogo

/**
 * Ordena posiciones del índice por su fecha.
 */
class FechaComparator(private val ind: Libre.Indice) : Comparator<Int> {
    /**
     * compareValues orders null dates before every non-null date.
     */
    override fun compare(a: Int, b: Int): Int = compareValues(ind.fecha[a], ind.fecha[b])
}
