/*
 * Orders TituloDed items alphabetically by titulo, ignoring case by lowercasing both with
 * Locale.ROOT.
 */
package com.zaldetec.nativa.addons

import java.util.Comparator
import java.util.Locale

class DeLoTuyoComparator3<T> : Comparator<Any?> { override fun compare(a: Any?, b: Any?): Int { return compareValues((a as TituloDed).titulo.lowercase(Locale.ROOT), (b as TituloDed).titulo.lowercase(Locale.ROOT)) } }
