package com.zaldetec.nativa.usenet

/** Un NZB que da un indexador al buscar. */
data class ResultadoNzb(
    val titulo: String,
    val tamano: Long,
    val fechaMs: Long,
    val enlace: String,
    val indexador: String = "",
    val grabs: Int = 0,
    val password: Boolean = false,
) {
    /** Los días que tiene la publicación, o null si no se sabe su fecha. */
    val dias: Double?
        get() = if (fechaMs > 0) (System.currentTimeMillis() - fechaMs) / 86_400_000.0 else null
}
