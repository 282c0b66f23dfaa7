package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Catalogo

/**
 * Fixed-size variant that always asks traerRejilla for 15 works.
 */
internal class TraerQuince(
    private val cat: Catalogo, private val e: EstadoSeccion,
) {
    suspend operator fun invoke() { traerRejilla(cat, e, 15) }
}
