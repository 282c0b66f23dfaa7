package com.zaldetec.nativa.catalogo

/** Arte TVDB de una obra (de la caché local). [NADA] es la obra consultada sin arte. */
data class DeTvdb(
    /** TVDB id; -1 = obra consultada sin arte. */
    val id: Int,
    val cuando: Long,
    val idioma: String = "",
    val cartel: String? = null,
    val cartelPeque: String? = null,
    val fondo: String? = null,
    val fondoPeque: String? = null,
    val titulo: String = ""
) {
    /** ¿Hay arte utilizable? El id de TVDB por sí solo no pinta nada. */
    val hay: Boolean get() = cartel != null || fondo != null

    /** Con [anchoPeque], el fondo pequeño si lo hay; si no, el fondo normal. */
    fun fondoPara(anchoPeque: Boolean): String? = if (anchoPeque) (fondoPeque ?: fondo) else fondo

    /** ¿La caché de esta obra sigue valiendo? Con arte, [DURA] y mismo idioma; sin arte, [DURA_NO]. */
    fun vigente(ahora: Long, idioma: String): Boolean =
        if (hay) ahora - cuando < DURA && this.idioma == idioma
        else ahora - cuando < DURA_NO

    companion object {
        /**
         * In seconds (30 × 86,400), so `cuando` and `ahora` must both be in seconds.
         */
        const val DURA = 30L * 86_400L
        /**
         * Works with no art are re-queried after 3 days rather than 30; NADA's `cuando` of 0 is
         * stale for any `ahora` of at least 3 days.
         */
        const val DURA_NO = 3L * 86_400L
        /** "Consultada sin arte". */
        val NADA = DeTvdb(-1, 0)
    }
}
