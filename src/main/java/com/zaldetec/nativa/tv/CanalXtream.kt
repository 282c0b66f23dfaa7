package com.zaldetec.nativa.tv

/** Un canal del servidor Xtream. */
data class CanalXtream(
    val id: Long,
    val nombre: String,
    val categoria: String,
    val logo: String,
    val epg: String,
    val numero: Int?,
    /** Si el canal tiene archivo; [diasArchivo] dice cuántos días. */
    val archivo: Boolean,
    val diasArchivo: Int?,
)
