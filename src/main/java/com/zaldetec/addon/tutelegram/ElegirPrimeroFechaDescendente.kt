/*
 * Wraps another Elegido comparator and, only when it reports a tie, breaks it by primero.fecha,
 * newest first.
 */
package com.zaldetec.addon.tutelegram

import com.zaldetec.addon.tutelegram.AddonTuTelegram.Elegido

// Último desempate: la subida más reciente primero.
class ElegirPrimeroFechaDescendente(
    private val thenByDescending: Comparator<Elegido>,
) : Comparator<Elegido> {
    override fun compare(a: Elegido, b: Elegido): Int {
        val resultado = thenByDescending.compare(a, b)
        if (resultado != 0) return resultado

        // With a at fecha 5 and b at 3, the result is negative, so a sorts first.
        return compareValues(b.primero.fecha, a.primero.fecha)
    }
}
