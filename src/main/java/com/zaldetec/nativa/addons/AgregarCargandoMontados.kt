package com.zaldetec.nativa.addons

/**
 * Marks the source as loading until quitarCargandoMontados removes this name.
 */
fun agregarCargandoMontados(v: Enlaces.EnVivo, nombre: String) = v.cargando.add(nombre)
