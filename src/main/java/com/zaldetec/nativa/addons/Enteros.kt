package com.zaldetec.nativa.addons

/** Conjunto inmutable de enteros sobre array ordenado y sin repetidos. */
class Enteros private constructor(private val valores: IntArray) : AbstractSet<Int>() {
    override val size get() = valores.size
    /**
     * binarySearch relies on valores being sorted with no repeats, which only de builds.
     */
    override fun contains(element: Int) = valores.binarySearch(element) >= 0

    override fun iterator() = object : Iterator<Int> {
        private var i = 0
        override fun hasNext() = i < valores.size
        override fun next(): Int {
            if (i >= valores.size) throw NoSuchElementException()
            return valores[i++]
        }
    }

    companion object {
        val VACIO = Enteros(IntArray(0))

        /**
         * An Enteros is returned as is; other collections are copied.
         */
        fun de(colección: Collection<Int>): Enteros =
            (colección as? Enteros) ?: de(colección.toIntArray())

        /** Con [n] explícito copia solo los primeros [n]; la copia se ordena
         *  y se quitan los repetidos */
        fun de(arr: IntArray, n: Int = arr.size): Enteros {
            // Zero or negative n gives the shared VACIO.
            if (n <= 0) return VACIO
            val valores = arr.copyOf(n)
            valores.sort()
            var escritos = 1
            for (i in 1 until n) {
                // Example: [3,1,3,2] sorts to [1,2,3,3]. escritos ends at 3 and the result is
                // [1,2,3].
                if (valores[i] != valores[escritos - 1]) valores[escritos++] = valores[i]
            }
            return Enteros(if (escritos == n) valores else valores.copyOf(escritos))
        }
    }
}
