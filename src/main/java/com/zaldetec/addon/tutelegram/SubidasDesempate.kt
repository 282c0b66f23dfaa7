package com.zaldetec.addon.tutelegram

import com.zaldetec.nativa.addons.app.VideoDeTelegram

// Ante empate en el orden anterior, desempata por el primer elemento del par.
class SubidasDesempate(
    private val thenBy: Comparator<Pair<Comparable<*>, VideoDeTelegram>>,
) : Comparator<Pair<Comparable<*>, VideoDeTelegram>> {
    override fun compare(
        a: Pair<Comparable<*>, VideoDeTelegram>,
        b: Pair<Comparable<*>, VideoDeTelegram>,
    ): Int {
        val orden = thenBy.compare(a, b)
        if (orden != 0) return orden

        // Both firsts must be mutually comparable; mixing, say, Int and String throws
        // ClassCastException. Ascending order.
        return compareValues(a.first, b.first)
    }
}
