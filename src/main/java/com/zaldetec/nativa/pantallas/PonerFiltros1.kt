/*
 * Adapts x.poner into a one-argument function over FiltrosExplorar.
 */
package com.zaldetec.nativa.pantallas

private class PonerFiltros1(
    private val x: EstadoExplorar,
) : (FiltrosExplorar) -> Unit {
    override fun invoke(persona: FiltrosExplorar) {
        x.poner(persona)
    }
}
