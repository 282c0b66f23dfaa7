package com.zaldetec.nativa.datos

/** Un elemento de la lista de guardados. */
data class Guardado(
    val clave: String,
    val tipo: String,
    val tmdb: String,
    val titulo: String,
    val cartel: String?,
    val cuando: Long,
)
