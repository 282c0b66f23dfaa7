package com.zaldetec.addon.tutelegram

import com.zaldetec.addon.tutelegram.AddonTuTelegram.Elegido

// Ante empate en el criterio anterior, el más grande primero.
class ElegirTamanoDescendente(
    private val thenByDescending: Comparator<Elegido>,
) : Comparator<Elegido> {
    override fun compare(a: Elegido, b: Elegido): Int {
        val resultado = thenByDescending.compare(a, b)
        if (resultado != 0) return resultado

        // Reached only on a tie; swapped arguments put a larger tamano first, e.g. 700 before 300.
        return compareValues(b.tamano, a.tamano)
    }
}
