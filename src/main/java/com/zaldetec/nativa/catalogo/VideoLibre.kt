/*
 * Value type for a video: clave and idioma required, nombre and deTvdb defaulted.
 */
package com.zaldetec.nativa.catalogo

data class VideoLibre(
    val clave: String,
    val idioma: String,
    val nombre: String = "",
    val deTvdb: Boolean = false)
