package com.zaldetec.nativa.addons

/**
 * Un enlace desbloqueado en el servicio Debrid: la dirección directa del
 * fichero, su nombre, tamaño y el servicio del que viene.
 */
data class Desbloqueado(
    val url: String, val nombre: String,
    val tamano: Long, val servicio: String,
    /**
     * `true` si el fichero queda guardado en el servicio Debrid. Por defecto false.
     */
    val guardado: Boolean = false,
)
