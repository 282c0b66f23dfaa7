/*
 * Turns x.poner into a function taking FiltrosExplorar, like PonerFiltros1.
 */
package com.zaldetec.nativa.pantallas

private class PonerFiltros2(
    private val x: EstadoExplorar,
) : (FiltrosExplorar) -> Unit {
    override fun invoke(persona: FiltrosExplorar) {
        x.poner(persona)
    }
}
