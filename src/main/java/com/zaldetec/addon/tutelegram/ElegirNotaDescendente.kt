/*
 * Orders Elegido entries by nota, highest first.
 */
package com.zaldetec.addon.tutelegram

import com.zaldetec.addon.tutelegram.AddonTuTelegram.Elegido

// La mejor nota primero.
class ElegirNotaDescendente : Comparator<Elegido> {
    /**
     * Passing b before a reverses the order, so nota 9 sorts ahead of 7.
     */
    override fun compare(a: Elegido, b: Elegido) = compareValues(b.nota, a.nota)
}
