/*
 * Orders TituloDed items by their ultimo field, in ascending natural order.
 */
package com.zaldetec.nativa.addons

import java.util.Comparator

class DeLoTuyoComparator4<T> : Comparator<Any?> { override fun compare(a: Any?, b: Any?): Int { return compareValues((a as TituloDed).ultimo, (b as TituloDed).ultimo) } }
