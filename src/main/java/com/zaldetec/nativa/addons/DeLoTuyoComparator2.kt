/*
 * Orders TituloDed items by nota, lowest first, in natural order.
 */
package com.zaldetec.nativa.addons

import java.util.Comparator

class DeLoTuyoComparator2<T> : Comparator<Any?> { override fun compare(a: Any?, b: Any?): Int { return compareValues((a as TituloDed).nota, (b as TituloDed).nota) } }
