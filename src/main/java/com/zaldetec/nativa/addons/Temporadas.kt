/*
 * Read-only map from season number to episode numbers, backed by two parallel arrays: sorted keys
 * in ks and the matching sets in vs at the same index. Lookups binary-search ks and use the found
 * index into vs, and iteration walks both arrays in key order. Instances come only from de, which
 * sorts the keys once.
 */
package com.zaldetec.nativa.addons

/**
 * Mapa temporada -> números de capítulo. Las claves van ordenadas en un IntArray,
 * así que buscar una temporada es una búsqueda binaria.
 */
class Temporadas private constructor(
    private val ks: IntArray,
    private val vs: Array<Set<Int>>,
) : AbstractMap<Int, Set<Int>>() {
    override val size: Int get() = ks.size

    override fun get(key: Int): Set<Int>? {
        // A missing key gives a negative insertion point, so only results >= 0 index vs.
        val binarySearch = ks.binarySearch(key)
        return if (binarySearch >= 0) vs[binarySearch] else null
    }

    override fun containsKey(key: Int): Boolean = ks.binarySearch(key) >= 0

    override val entries: Set<Map.Entry<Int, Set<Int>>>
        get() = object : AbstractSet<Map.Entry<Int, Set<Int>>>() {
            override val size: Int get() = this@Temporadas.size
            override fun iterator(): Iterator<Map.Entry<Int, Set<Int>>> = object : Iterator<Map.Entry<Int, Set<Int>>> {
                private var i = 0

                override fun hasNext(): Boolean = i < ks.size

                override fun next(): Map.Entry<Int, Set<Int>> {
                    if (i < ks.size) {
                        // i++ runs after ks[i] is read, so both arrays are read at the same index.
                        return java.util.AbstractMap.SimpleImmutableEntry(ks[i], vs[i++])
                    }
                    throw NoSuchElementException()
                }
            }
        }

    companion object {
        val VACIO: Temporadas = Temporadas(IntArray(0), emptyArray())

        fun de(map: Map<Int, Set<Int>>): Temporadas = when {
            // An existing Temporadas is returned as is, since its keys are already sorted.
            map is Temporadas -> map
            map.isEmpty() -> VACIO
            else -> {
                // claves únicas, ordenadas, así el get es por binarySearch
                val ks = map.keys.toIntArray().also { it.sort() }
                // A key mapped to null gets an empty set.
                Temporadas(ks, Array(ks.size) { i -> Enteros.de(map[ks[i]] ?: emptySet()) })
            }
        }
    }
}
