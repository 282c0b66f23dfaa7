/*
 * Exposes x.poner as a (FiltrosExplorar) -> Unit function value.
 */
package com.zaldetec.nativa.pantallas

private class PonerFiltros3(
    private val x: EstadoExplorar,
) : (FiltrosExplorar) -> Unit {
    override fun invoke(persona: FiltrosExplorar) {
        x.poner(persona)
    }
}
