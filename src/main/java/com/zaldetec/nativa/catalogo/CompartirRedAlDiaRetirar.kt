package com.zaldetec.nativa.catalogo

internal fun alDiaRetirar(seguida: Seguida) {
    val obj = Catalogos.leer()
    // Writes back only when retirar reports a change for this code.
    if (Compartir.retirar(obj, seguida.codigo)) Catalogos.guardar(obj)
}
