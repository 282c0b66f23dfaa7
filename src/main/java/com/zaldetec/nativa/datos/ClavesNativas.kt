package com.zaldetec.nativa.datos

/**
 * Las claves de API que la app trae compiladas. Van ocultas al lector y no están en estas fuentes:
 * aquí no hay ninguna, así que no hay clave de la app para nada y se usan las que ponga el usuario.
 */
object ClavesNativas {
    fun dame(nombre: String): String? = null

    fun hay(nombre: String): Boolean = dame(nombre) != null
}
