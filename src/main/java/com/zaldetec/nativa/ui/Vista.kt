/*
 * Each shell screen is a sealed subtype carrying a section string that groups it, so several
 * screens can share one group: TvGuia with Tv, and ColeccionV with Inicio.
 */
package com.zaldetec.nativa.ui

/**
 * Navegación de la shell: a qué grupo pertenece cada pantalla y cuál es.
 */
sealed class Vista(val seccion: String) {
    object Inicio : Vista("inicio")
    /**
     * The section embeds the id, so DeAddon("abc") belongs to group "addon_abc".
     */
    data class DeAddon(val id: String) : Vista("addon_$id")
    object Tv : Vista("tv")
    data class TvGuia(val que: String) : Vista("tv")
    data class Ficha(val tipo: String, val tmdb: String, val simkl: String? = null) : Vista("ficha")
    object Buscar : Vista("buscar")
    object Explorar : Vista("explorar")
    object Series : Vista("serie")
    object Peliculas : Vista("pelicula")
    object Biblioteca : Vista("biblioteca")
    /**
     * The group comes from donde, so VerTodo(id, "serie") shares Series' section.
     */
    data class VerTodo(val id: String, val donde: String) : Vista(donde)
    data class ColeccionV(val clave: String) : Vista("inicio")
    data class Persona(val id: String) : Vista("persona")
}
