package com.zaldetec.nativa.datos

import com.zaldetec.nativa.addons.Enlace

/**
 * Un avance guardado: dónde seguir, cuánto duraba, cuándo se vio por última
 * vez, si se acabó y la fuente con la que se estaba.
 */
class Avance(
    val pos: Double,
    val dur: Double,
    val cuando: Long,
    val visto: Boolean,
    val enlace: Enlace?,
    val titulo: String,
    val tipo: String,
    val tmdb: String,
    val temporada: Int?,
    val episodio: Int?,
    val fuera: Boolean = false,
    val ref: Enlace? = null,
)
