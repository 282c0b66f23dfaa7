package com.zaldetec.nativa.catalogo

/** Un capítulo: temporada, número, título, sinopsis, imagen (si la hay), minutos, fecha e id. */
data class CapLibre(
    val temporada: Int,
    val numero: Int,
    val titulo: String = "",
    val sinopsis: String = "",
    val imagen: String? = null,
    val minutos: Int = 0,
    val fecha: String = "",
    val id: Long = 0,
)
