package com.zaldetec.nativa.catalogo

interface Fuente {
    val hayMas: Boolean

    suspend fun mas(cuanto: Int): List<Obra>

    /**
     * false unless an implementation reports an error.
     */
    val fallo: Boolean get() = false

    /** Número de títulos de la fuente, o 0 cuando no se conoce. */
    val total: Int get() = 0
}
