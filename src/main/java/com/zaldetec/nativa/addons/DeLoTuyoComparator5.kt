/*
 * Orders ascending by nota plus fecha's leading year divided by 400, with 1900 when unreadable:
 * nota 7 with year 2000 scores 12.0.
 */
package com.zaldetec.nativa.addons

import java.util.Comparator

class DeLoTuyoComparator5<T> : Comparator<Any?> { override fun compare(a: Any?, b: Any?): Int { val ta = a as TituloDed; val tb = b as TituloDed; val sa = ta.nota + (ta.fecha.take(4).toIntOrNull() ?: 1900) / 400.0; val sb = tb.nota + (tb.fecha.take(4).toIntOrNull() ?: 1900) / 400.0; return compareValues(sa, sb) } }
