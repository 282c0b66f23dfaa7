package com.zaldetec.nativa.catalogo

// Posiciones de una lista con nombre: las conocidas por estreno reciente (en días),
// cualquier otra con todo lo que no es adulto.
suspend fun posicionesDe(nombre: String, ind: Libre.Indice): Any? = when (nombre) {
    "trending" -> Libre.reciente(ind, 365L)
    "popular" -> Libre.reciente(ind, 5 * 365L)
    "now_playing" -> Libre.reciente(ind, 75L)
    "on_the_air" -> Libre.reciente(ind, 18 * 30L)
    else -> IntArray(ind.n) { it }.filter { !ind.adulto[it] }.toIntArray()
}
