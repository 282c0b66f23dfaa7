package com.zaldetec.nativa.addons

// Los caídos, al final.
class CompararPorCaido : Comparator<Enlace> {
    /**
     * false sorts before true, so working links come first and downed ones last.
     */
    override fun compare(a: Enlace, b: Enlace) = compareValues(a.caido, b.caido)
}
