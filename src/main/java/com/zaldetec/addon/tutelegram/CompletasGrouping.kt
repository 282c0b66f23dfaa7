package com.zaldetec.addon.tutelegram

/**
 * Agrupa los números por su propio valor.
 */
class CompletasGrouping(
    private val thisGroupingBy: Iterable<Int>,
) : Grouping<Int, Int> {
    /**
     * Each number is its own key, so eachCount() on [3, 3, 5] gives {3=2, 5=1}.
     */
    override fun keyOf(element: Int): Int = element
    override fun sourceIterator(): Iterator<Int> = thisGroupingBy.iterator()
}
