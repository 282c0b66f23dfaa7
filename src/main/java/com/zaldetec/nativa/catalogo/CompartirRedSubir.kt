package com.zaldetec.nativa.catalogo

/**
 * Apunta la subida de [comp]. Si el código asignado ([nuevo]) no es el que ya
 * tenía, lo guarda en la pieza compartida correspondiente a [x] y apunta la
 * subida con el código nuevo.
 */
internal suspend fun subirCompartida(
    nuevo: String,
    comp: Compartida,
    x: CompartirRed.PorSubir,
) {
    if (nuevo != comp.codigo) {
        // Clears the old code's upload first. If no piece matches tipo and id, nothing else is
        // recorded or saved.
        CompartirRed.apuntarSubida(comp.codigo, null)
        val catalogos = Catalogos.leer()
        Compartir.compartidas(catalogos)
            .firstOrNull { it.tipo == x.p.tipo && it.id == x.p.id }
            ?.let { p ->
                p.compartida = Compartida(nuevo, comp.visibilidad, comp.creador, comp.resto)
                // Signed after the new code is set, rather than reusing x.firma.
                CompartirRed.apuntarSubida(nuevo, Compartir.firma(p))
                Catalogos.guardar(catalogos)
            }
    } else {
        CompartirRed.apuntarSubida(comp.codigo, x.firma)
    }
}
