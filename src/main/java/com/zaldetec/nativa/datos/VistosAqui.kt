package com.zaldetec.nativa.datos

/** Las obras (clave sin episodio) que el progreso guardado tiene como vistas. */
suspend fun vistosAqui(): Set<String> = Progreso.todo().filter { it.second.visto }.map { it.first.substringBefore(':') }.toSet()
