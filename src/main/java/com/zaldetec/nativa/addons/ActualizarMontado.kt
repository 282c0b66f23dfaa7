package com.zaldetec.nativa.addons

// Quita el enlace recién comprobado de la lista en vivo si ya no vale;
// si vale y ya está en ella, lo actualiza.
internal fun actualizarMontado(nuevo: Enlace, v: Enlaces.EnVivo) {
    if (!Enlaces.valeMontado(nuevo)) {
        v.quitar(nuevo.clave)
        return
    }
    val mostrados = v.enlaces
    // Only links already shown are updated; a valid link missing from the list isn't added.
    if (mostrados.any { it.clave == nuevo.clave }) v.poner(nuevo)
}
