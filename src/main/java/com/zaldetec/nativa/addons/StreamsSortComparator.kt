/*
 * Orders map entries by the Long held first in each value pair, smallest first; the key and the
 * list play no part.
 */
package com.zaldetec.nativa.addons

internal class StreamsSortComparator<T> : kotlin.Comparator<kotlin.collections.Map.Entry<kotlin.String?, kotlin.Pair<kotlin.Long, kotlin.collections.List<kotlin.collections.Map<kotlin.String?, kotlin.Any?>>>>> {
    override fun compare(
        a: Map.Entry<String?, Pair<Long, List<Map<String?, Any?>>>>?,
        b: Map.Entry<String?, Pair<Long, List<Map<String?, Any?>>>>?
    ): Int {
        // Both entries must be non-null, or !! throws.
        return compareValues(a!!.value.first, b!!.value.first)
    }
}
