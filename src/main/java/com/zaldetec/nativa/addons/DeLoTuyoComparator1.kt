/*
 * Orders TituloDed items by their fecha field, in ascending natural order.
 */
package com.zaldetec.nativa.addons

import java.util.Comparator

class DeLoTuyoComparator1<T> : Comparator<Any?> { override fun compare(a: Any?, b: Any?): Int { return compareValues((a as TituloDed).fecha, (b as TituloDed).fecha) } }
