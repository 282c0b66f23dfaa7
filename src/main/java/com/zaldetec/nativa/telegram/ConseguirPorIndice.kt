package com.zaldetec.nativa.telegram

import kotlin.comparisons.compareValues

/** Ordena los recibidos por su índice "i". */
private class ConseguirPorIndice : Comparator<Bots.Recibido> {
    /**
     * optInt yields 0 when "i" is missing, so those sort as index 0.
     */
    override fun compare(a: Bots.Recibido, b: Bots.Recibido): Int =
        compareValues(a.datos.optInt("i"), b.datos.optInt("i"))
}
