package com.zaldetec.nativa.catalogo

/** una imagen de TheTVDB con su tipo, idioma, puntuación y miniatura. */
data class ArteTvdb(
    val tipo: Int,
    val idioma: String?,
    val puntos: Double,
    val imagen: String,
    /** miniatura de la imagen, si la hay. */
    val miniatura: String? = null,
)
