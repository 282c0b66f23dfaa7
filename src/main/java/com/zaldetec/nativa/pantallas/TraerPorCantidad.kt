/*
 * Binds a catalogue and section state so callers pass only the count to traerDeSeccion.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Catalogo

internal class TraerPorCantidad(
    private val cat: Catalogo, private val e: EstadoSeccion,
) {
    suspend operator fun invoke(objetivo: Int) { traerDeSeccion(cat, e, objetivo) }
}
