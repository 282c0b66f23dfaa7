/*
 * Orders Pair values by their first element, read as a Double, highest first with nulls last.
 */
package com.zaldetec.nativa.addons

import java.util.Comparator

class ColaDeHoyComparator2<T> : Comparator<Any?> { override fun compare(a: Any?, b: Any?): Int { return compareValues((b as Pair<*, *>).first as Double?, (a as Pair<*, *>).first as Double?) } }
