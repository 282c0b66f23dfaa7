package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Catalogo

/**
 * Fixed-size variant that always asks traerDeSeccion for 15 works.
 */
internal class TraerQuince(
    private val cat: Catalogo, private val e: EstadoSeccion,
) {
    suspend operator fun invoke() { traerDeSeccion(cat, e, 15) }
}
