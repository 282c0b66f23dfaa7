package com.zaldetec.nativa.pantallas

// Ordena pares por su primer valor.
class EnvioDlnaEnTeleSortedBy<T> : Comparator<Pair<Long, T>> { override fun compare(a: Pair<Long, T>, b: Pair<Long, T>): Int = compareValues(a.first, b.first) }
