package com.zaldetec.nativa.addons

// Guarda el fallo del addon con su nombre: el mensaje de la excepción o, si no tiene, el nombre de
// su clase.
internal suspend fun Enlaces.EnVivo.fallo(nombre: String, e: Exception) =
    fallos.add(Pair(nombre, e.message ?: e.javaClass.simpleName))
