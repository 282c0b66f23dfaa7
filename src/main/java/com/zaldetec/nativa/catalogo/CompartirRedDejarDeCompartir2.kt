package com.zaldetec.nativa.catalogo

internal fun dejarDeCompartir2(p: Compartir.Pieza, comp: Compartida) {
    p.compartida = null
    // Records the old code with a null signature once the share is cleared.
    CompartirRed.apuntarSubida(comp.codigo, null)
}
