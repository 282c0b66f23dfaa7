package com.zaldetec.nativa.catalogo

/**
 * Persona de un catálogo TVDB. `foto` es null cuando no hay imagen.
 */
data class PersonaTvdb(
    val id: Int,
    val nombre: String,
    val papel: String = "",
    val foto: String? = null,
    val tipo: Int = 3,
    val destacada: Boolean = false,
    val orden: Int = 0,
)
