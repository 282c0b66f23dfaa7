package com.zaldetec.nativa.addons

/**
 * Marks the source as loading until quitarCargandoEasynews removes this name.
 */
fun agregarCargandoEasynews(v: Enlaces.EnVivo, nombre: String) = v.cargando.add(nombre)
