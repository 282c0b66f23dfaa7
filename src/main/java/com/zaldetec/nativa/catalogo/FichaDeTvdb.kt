package com.zaldetec.nativa.catalogo

/** El contenido (id > 0) o el acuse de que no hay contenido (id -1). */
data class FichaDeTvdb(
    val id: Int,
    val cuando: Long,
    val idioma: String,
    val titulo: String? = null,
    val tituloEn: String? = null,
    val sinopsis: String? = null,
    val sinopsisEn: String? = null,
    val original: String = "",
    val idiomaOriginal: String = "",
    val estado: String = "",
    val minutos: Int = 0,
    val personas: List<PersonaTvdb> = emptyList(),
    val videos: List<VideoLibre> = emptyList(),
    val generos: List<String> = emptyList(),
    val cert: String = "",
    val saga: Int = -1,
    val fecha: String = "",
    val imdb: String = ""
) {
    /** Si la serie ha acabado ya. */
    val acabada get() = estado.equals("Ended", ignoreCase = true)

    val hay get() = id > 0

    /** Con contenido vale [DURA] y solo en su idioma; sin contenido vale [DURA_NO]. */
    fun vigente(ahora: Long, lengua: String): Boolean =
        if (hay) ahora - cuando < DURA && idioma == lengua else ahora - cuando < DURA_NO

    companion object {
        /**
         * Lifetimes are in seconds (7 × 86400 = 604800, 3 × 86400 = 259200), so ahora and cuando
         * must share that unit.
         */
        const val DURA = 7 * 86_400L
        const val DURA_NO = 3 * 86_400L
        /**
         * This is the not-found marker. Its cuando of 0 makes it stale once ahora exceeds DURA_NO,
         * unless it is copied with a real cuando.
         */
        val NADA = FichaDeTvdb(id = -1, cuando = 0, idioma = "")
    }
}
