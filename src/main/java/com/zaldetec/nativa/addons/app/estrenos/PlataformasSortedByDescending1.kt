/*
 * Orders map entries by list size, largest first, because b is compared before a.
 */
package com.zaldetec.nativa.addons.app.estrenos

class PlataformasSortedByDescending1<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues((b as Map.Entry<String, List<Estreno>>).value.size, (a as Map.Entry<String, List<Estreno>>).value.size)
}
