package com.zaldetec.nativa.addons

/**
 * Quita el addon [nombre] de los que se están cargando.
 */
internal suspend fun Enlaces.EnVivo.terminado(nombre: String) = cargando.remove(nombre)
