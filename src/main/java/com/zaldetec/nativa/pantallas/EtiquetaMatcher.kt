/*
 * Compares a fixed tag with each tag passed in, returning the result of one of five helpers chosen
 * by kind. Kinds 0 to 3 select isSameEtiqueta, matchesEtiquetaId, matchesEtiquetaName and
 * isDifferentEtiqueta, and any other value selects matchesEtiquetaKey.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Etiqueta

/** Predicate comparing a tag against [etiqueta]; [kind] chooses the comparison. */
class EtiquetaMatcher(
    val etiqueta: Etiqueta,
    val kind: Int,
) : (Etiqueta) -> Boolean {

    override fun invoke(other: Etiqueta): Boolean {
        val matches: Boolean
        when (kind) {
            0 -> matches = isSameEtiqueta(etiqueta, other)
            1 -> matches = matchesEtiquetaId(etiqueta, other)
            2 -> matches = matchesEtiquetaName(etiqueta, other)
            3 -> matches = isDifferentEtiqueta(etiqueta, other)
            else -> matches = matchesEtiquetaKey(etiqueta, other)
        }
        return matches
    }
}
