package com.zaldetec.nativa.reproductor

/** Ejecuta la carga; ante cualquier error devuelve un mapa vacío. */
internal fun cargarMapaOVacio(cargar: () -> Map<*, *>): Map<*, *> =
    try { cargar() } catch (_: Throwable) { emptyMap<Any, Any>() }
