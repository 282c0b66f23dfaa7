package com.zaldetec.nativa.catalogo

/** Parte de una saga: su tipo, su id en TheTVDB y, si se conoce, su id en TMDB. */
data class ParteSaga(
    val tipo: String,
    val tvdb: Int,
    val tmdb: Int? = null
)
