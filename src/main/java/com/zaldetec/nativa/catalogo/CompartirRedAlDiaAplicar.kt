package com.zaldetec.nativa.catalogo

internal fun alDiaAplicar(leida: Compartir.Leida) {
    val obj = Catalogos.leer()
    // Saves only when aplicar returns true, so an unchanged read writes nothing.
    if (Compartir.aplicar(obj, leida)) Catalogos.guardar(obj)
}
