package com.zaldetec.nativa.addons.app.estrenos

import java.time.LocalDate

interface FuenteEstrenos {
    /** Identificador de la fuente. */
    val id: String
    val nombre: String
    /** false: la fuente no se puede usar con la configuración actual. */
    fun disponible(): Boolean
    /** Estrenos de la fuente entre "desde" y "hasta"; null si la fuente no contesta. */
    suspend fun traer(pais: String, desde: LocalDate, hasta: LocalDate, cines: Boolean): List<Estreno>?
}
