package com.zaldetec.nativa.catalogo

import kotlin.Pair

// Pairs scoring at least 0.75 sort before the rest.
class TmdbBuscarSortedBy1<T> : java.util.Comparator<Pair<T, Number>> {
    override fun compare(a: Pair<T, Number>?, b: Pair<T, Number>?): Int {
        // Since false sorts before true, 0.8 precedes 0.5, and pairs on the same side compare
        // equal.
        return compareValues(a!!.second.toDouble() < .75, b!!.second.toDouble() < .75)
    }
}
