package com.zaldetec.nativa.nav

/**
 * Agrupa posiciones verticales en líneas, con una holgura entre ellas.
 */
object LineasDeFila {
    /** Diferencia vertical máxima respecto al inicio de una línea para seguir en ella. */
    const val HOLGURA = 12f

    /** Devuelve índices de línea alineados posicionalmente con [entrada]. */
    fun de(entrada: List<Float>, holgura: Float = HOLGURA): List<Int> {
        // The indices are sorted, not the values, so each result lands at its child's original
        // position.
        val orden = entrada.indices.sortedBy { entrada[it] }
        val salida = IntArray(entrada.size)
        var linea = -1
        var medio = 0f
        for (i in orden) {
            val y = entrada[i]
            // The distance is measured from the line's first y, not the previous one. With ys 0,
            // 10, 20 the lines are 0, 0, 1.
            if (linea < 0 || (y - medio) > holgura) { linea++; medio = y }
            salida[i] = linea
        }
        return salida.toList()
    }
}
