package com.zaldetec.nativa.tv

/** Estado de una cuenta Xtream. */
data class CuentaXtream(
    val valida: Boolean,
    val estado: String,
    val caduca: Long?,
    val conexiones: Int?,
    val mensaje: String,
    val zona: String = ""
)
