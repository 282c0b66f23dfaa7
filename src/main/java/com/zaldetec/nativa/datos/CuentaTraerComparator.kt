/*
 * Orders map entries by the value's "cuando" number, newest first.
 */
package com.zaldetec.nativa.datos

import kotlin.comparisons.compareValues
import org.json.JSONObject

class CuentaTraerComparator<T> : Comparator<Any?> {
    override fun compare(o: Any?, o1: Any?): Int {
        // Arguments are swapped to sort descending; values that are not a JSONObject count as 0.
        return compareValues((o1 as Map.Entry<*, *>).value.let { it as? JSONObject }?.optLong("cuando") ?: 0L,
                (o as Map.Entry<*, *>).value.let { it as? JSONObject }?.optLong("cuando") ?: 0L)
    }
}
